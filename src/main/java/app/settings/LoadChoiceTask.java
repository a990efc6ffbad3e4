/*
 * Opens a profile setting's choice dialog when invoked, with a general entry placed before the
 * setting's own items. The current value is read from json under key. The picked row goes to a
 * ProfileEditAction of kind 3 with the same setting, key and values.
 */
package app.settings;

import com.bralavan.screenreader.R;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.screenreader.util.AppUtils;

import java.util.List;

import org.json.JSONObject;

public final class LoadChoiceTask extends Lambda implements Function0 {
    public final List items;
    public final JSONObject json;
    public final String key;
    public final List values;
    public final String title;
    public final String setting;
    public final SettingsManager owner;

    public LoadChoiceTask(SettingsManager owner, List items, JSONObject json, String key, List values, String title, String setting) {
        super(0);
        this.owner = owner;
        this.items = items;
        this.json = json;
        this.key = key;
        this.values = values;
        this.title = title;
        this.setting = setting;
    }

    @Override
    public final Object invoke() {
        SettingsManager settingsManager = this.owner;
        Object[] noArgs = new Object[0];
        List plus = CollectionsKt.plus(AppUtils.listOf(settingsManager.getText(R.string.pf_general, noArgs)), this.items);
        // Index 0 is the general entry, so a stored value is shifted by one.
        int indexOf = !this.json.has(this.key) ? 0 : this.values.indexOf(this.json.optString(this.key)) + 1;
        settingsManager.activity.dialogs().showChoiceDialog(this.title, plus, indexOf, new ProfileEditAction(settingsManager, this.setting, this.key, this.values, 3));
        return Unit.INSTANCE;
    }
}
