/*
 * Opens the single-choice dialog for one of two speech settings when invoked: kind 0 builds the
 * punctuation list, and any other kind builds the numbers list. Each entry of ws is a string
 * resource id turned into a label, and selected is the preselected row. The picked row goes to a
 * ChoiceSelector of the matching kind, which looks it up in values, so labels and values have to
 * line up by index.
 */
package app.settings;

import com.bralavan.screenreader.R;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ChoiceOpener extends Lambda implements Function0 {
    public final int kind;
    public final SettingsManager owner;
    public final int selected;
    public final String[] values;
    public final int[] ws;

    public ChoiceOpener(SettingsManager owner, int[] ws, int selected, String[] values, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.ws = ws;
        this.selected = selected;
        this.values = values;
    }

    @Override
    public final Object invoke() {
        int i = this.selected;
        switch (this.kind) {
            case 0:
                SettingsManager settingsManager = this.owner;
                DialogHelper dialogs = settingsManager.activity.dialogs();
                String title = settingsManager.getText(R.string.pr_punct);
                // ws must hold at least four ids here, or the loop below throws; the constructor
                // argument is only a capacity hint, not the list size.
                ArrayList labels = new ArrayList(this.ws.length);
                // Four punctuation levels.
                for (int index = 0; index < 4; index++) {
                    labels.add(settingsManager.getText(this.ws[index]));
                }
                dialogs.showChoiceDialog(title, labels, i, new ChoiceSelector(this.values, settingsManager, 0));
                return Unit.INSTANCE;
            default:
                SettingsManager manager = this.owner;
                DialogHelper numberDialogs = manager.activity.dialogs();
                String numberTitle = manager.getText(R.string.pr_numbers);
                ArrayList numberLabels = new ArrayList(this.ws.length);
                // Three number reading modes.
                for (int index = 0; index < 3; index++) {
                    numberLabels.add(manager.getText(this.ws[index]));
                }
                // Kind 1 on the selector matches this branch, so the picked row is stored as a
                // numbers value rather than a punctuation one.
                numberDialogs.showChoiceDialog(numberTitle, numberLabels, i, new ChoiceSelector(this.values, manager, 1));
                return Unit.INSTANCE;
        }
    }
}
