/*
 * Applies a row picked in a choice dialog. Kind 0 stores values[index] as the punctuation setting
 * and any other kind stores it as the numbers setting; either way it then calls refresh on the
 * activity.
 */
package app.settings;

import com.bralavan.screenreader.core.Core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ChoiceSelector extends Lambda implements Function1 {
    public final int kind;
    public final SettingsManager owner;
    public final String[] values;

    public ChoiceSelector(String[] values, SettingsManager owner, int kind) {
        super(1);
        this.kind = kind;
        this.values = values;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object choice) {
        switch (this.kind) {
            case 0:
                // The dialog passes the row position as a Number; a position outside values throws
                // ArrayIndexOutOfBoundsException before anything is stored.
                int index = ((Number) choice).intValue();
                Core.INSTANCE.set("punctuation", this.values[index]);
                this.owner.activity.refresh();
                return Unit.INSTANCE;
            default:
                int numberIndex = ((Number) choice).intValue();
                Core.INSTANCE.set("numbers", this.values[numberIndex]);
                this.owner.activity.refresh();
                return Unit.INSTANCE;
        }
    }
}
