/*
 * Runs the player settings screen. The activity attaches SettingsFragment, which builds the
 * preference items from R.xml.settings. The activity also listens to the default SharedPreferences
 * for orientation and player-core changes. Several list items are gated through VipHelper: their
 * change listeners return false so the framework does not save, and the callback writes the value
 * itself when the check allows it. The extern_sdcard path goes out through
 * selectExternSdcardFolder to FileSelectActivity and comes back through onActivityResult, which
 * stores it and notifies the fragment's static externSdcardPreference. Eight quick taps on the
 * clear-data item open a dialog that runs DataCleaner.clearAppData on a background thread and then
 * restarts the app.
 */
package com.kk.xx.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.kk.xx.files.Config;
import com.kk.xx.files.FileSelectActivity;
import com.kk.xx.newplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as a preference listener in onCreate and unregisters in onDestroy, so changes
 * reach it only while the activity exists.
 */
public class ActivitySettings extends BaseAdActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Passed to startActivityForResult in selectExternSdcardFolder; onActivityResult below checks
     * only resultCode.
     */
    private static final Integer REQUEST_CODE = 0x7E0;
    /**
     * Holds the core read in onCreate or the last accepted switch; onSharedPreferenceChanged
     * compares against it so that rewriting the same core does not restart the app.
     */
    private String lastPlayerCore;
    /**
     * Holds the last accepted home_fun value. It is static so the fragment's listener can restore
     * it when the user is sent to settings instead of granting permission.
     */
    private static  String homeFun;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keys are compared literally, and every key other than these two is ignored.
        if (key.equals("key_screen_orientation_all")) {
            super.applyScreenOrientation();
        } else if (key.equals("key_player_core")) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String tempSetting = prefs
                    .getString("key_player_core", "0");
            // 播放器内核切换
            if (!tempSetting.equals(lastPlayerCore)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_player_core", tempSetting);
                lastPlayerCore = tempSetting;
                editor.commit();
                // 播放器内核切换
                if (tempSetting.equals("0")) {
                    AppFlags.forceAvformatDemux = true;
                } else if (tempSetting.equals("2")) {
                    AppFlags.forceAvformatDemux = false;
                } else {
                    AppFlags.forceAvformatDemux = true;
                }
                // The shared video view is released before the restart, and an exception from
                // release is swallowed so the restart still runs.
                try {
                    if (ScreenStatusReceiver.videoView != null) {
                        ScreenStatusReceiver.videoView.release();
                    }
                } catch (Exception e) {

                }

                Utils.restartApp(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Seeded here so the first change in this session is compared against the stored core and
        // not against null.
        lastPlayerCore = prefs
                .getString("key_player_core", "0");
        homeFun  =prefs.getString("home_fun","0");
        // On recreation the framework restores the existing fragment, so adding it only on the
        // first create avoids stacking a second SettingsFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment()).commit();
        }
        setTitle(R.string.player_setting_title);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Every setup step looks its items up by key, so all of them depend on the items that
     * R.xml.settings defines.
     */
    public static class SettingsFragment extends PreferenceFragment {
        private String clearDataSummary;
        private VideoTypeMultiSelectListPreference videoTypePreference;
        /**
         * Static so that the static externSdcardListener and the activity's onActivityResult can
         * reach it. It holds the instance that setupExternSdcard found most recently.
         */
        private static FileSelectorPreference externSdcardPreference ;
        /**
         * Keeps the extern_sdcard summary in step with the stored path, and shows an empty stored
         * path as the default extern_sdcard_summary text.
         */
        private static FileSelectorPreference.PreferenceChangeListener externSdcardListener = new FileSelectorPreference.PreferenceChangeListener() {
            @Override
            public void onValueChanged(SharedPreferences preferences, String key) {
                if (key.equals("extern_sdcard")) {
                    String path = preferences.getString("extern_sdcard", KKApplication.getInstance().getString(R.string.extern_sdcard_summary));
                    // Any exception from the summary update is dropped, and the previous summary
                    // stays.
                    try {
                        if (path.equals("")) {
                            Context context = KKApplication.getInstance();
                            path = context.getString(R.string.extern_sdcard_summary);
                        }

                        externSdcardPreference.setSummary(path);
                    } catch (Exception e) {

                    }
                }
            }
        };


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come first, because each setup call below runs findPreference on items from
            // this resource.
            addPreferencesFromResource(R.xml.settings);
            setupPressLogPreference(getActivity());
            setupClearDataPreference(getActivity());
            setupVideoTypes();
            setupExternSdcard();
            setupPlayerPreferences(getActivity());
            // Runs after setupPlayerPreferences, which in document mode has already removed
            // subtitle_color_vlc, so each lookup there is null-checked.
            bindPreferenceListeners();
        }

        /**
         * Each gated item follows one pattern. An unchanged value is accepted as it is. A changed
         * value is rejected by returning false, and VipHelper.checkFunction then decides; on
         * allow, setValue or setValues writes and persists the new value.
         */
        private void bindPreferenceListeners() {
            // 为地图类型多选器设置VIP验证监听器
            android.preference.MultiSelectListPreference mapTypePref =
                (android.preference.MultiSelectListPreference) findPreference("key_map_type");
            if (mapTypePref != null) {
                mapTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Unchecked cast: newValue is the set of strings that the multi-select
                        // dialog produced.
                        final Set<String> selected = (Set<String>) newValue;
                        final Set<String> oldValue = ((android.preference.MultiSelectListPreference) preference).getValues();

                        // 检查是否有变化
                        if (selected.equals(oldValue)) {
                            return true; // 无变化，允许保存
                        }

                        // 有变化，需要VIP权限
                        VipHelper.checkFunction(getActivity(), new Handler(Looper.getMainLooper()), VipHelper.VipFunction.VIP_FUN_1, new VipHelper.VipFuncCallback() {
                            @Override
                            public void onAllowed() {
                                ((android.preference.MultiSelectListPreference) preference).setValues(selected);
                            }

                            @Override
                            public void onDenied() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 拒绝：恢复原值（自动不变）
                                    }
                                });
                            }
                        });

                        return false; // 阻止默认保存行为
                    }
                });
            }

            // 为字幕颜色设置添加VIP验证监听器
            ListPreference subtitleColorPref = (ListPreference) findPreference("subtitle_color_vlc");
            if (subtitleColorPref != null) {
                // Uses the same gate pattern, checked against VIP_FUN_4.
                subtitleColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final String selected = (String) newValue;
                        final String oldValue = ((ListPreference) preference).getValue();

                        // 如果值没有变化，直接允许
                        if (selected.equals(oldValue)) {
                            return true;
                        }

                        // 值发生了变化，需要VIP权限
                        VipHelper.checkFunction(getActivity(), new Handler(Looper.getMainLooper()), VipHelper.VipFunction.VIP_FUN_4, new VipHelper.VipFuncCallback() {
                            @Override
                            public void onAllowed() {
                                // 允许：保存新值
                                ((ListPreference) preference).setValue(selected);
                            }

                            @Override
                            public void onDenied() {
                                // 拒绝：在主线程恢复原值
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 恢复SharedPreferences存储的值
                                        ((ListPreference) preference).setValue(oldValue);
                                    }
                                });
                            }
                        });

                        return false; // 关键：返回false阻止默认保存行为
                    }
                });
            }

            // 为音效类型设置添加VIP验证监听器
            ListPreference soundTypePref = (ListPreference) findPreference("sound_type_vlc");
            if (soundTypePref != null) {
                // Uses the same gate pattern with VIP_FUN_5. The values in this list are the
                // preset names that setupPlayerPreferences installs.
                soundTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final String selected = (String) newValue;
                        final String oldValue = ((ListPreference) preference).getValue();

                        // 如果值没有变化，直接允许
                        if (selected.equals(oldValue)) {
                            return true;
                        }

                        // 值发生了变化，需要VIP权限
                        VipHelper.checkFunction(getActivity(), new Handler(android.os.Looper.getMainLooper()), VipHelper.VipFunction.VIP_FUN_5, new VipHelper.VipFuncCallback() {
                            @Override
                            public void onAllowed() {
                                // 允许：保存新值
                                ((ListPreference) preference).setValue(selected);
                            }

                            @Override
                            public void onDenied() {
                                // 拒绝：在主线程恢复原值
                                new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // 恢复SharedPreferences存储的值
                                        ((ListPreference) preference).setValue(oldValue);


                                    }
                                });
                            }
                        });

                        return false; // 关键：返回false阻止默认保存行为
                    }
                });
            }
        }

        /**
         * 汉化音效名称
         */
        private String[] localizeEntries(String[] values, int count) {
            // count must be at least 1 and no larger than values.length. Slot 0 takes soundZh[0],
            // and slots 1 to count-1 take the translation of values[i].
            String[] localizedEntries = new String[count];
            localizedEntries[0] = AppInitializer.soundZh[0]; // 默认

            for (int i = 1; i < count; i++) {
                String originalName = values[i]; // 音效名称
                String localized = Utils.translateSoundName(originalName);
                localizedEntries[i] = localized;
            }

            return localizedEntries;
        }

        /**
         * 构建 entryValues
         */
        private String[] buildEntryValues() {
            String[] soundNames = Utils.getEqualizerPresets();
            // The result is one longer than the preset list: slot 0 holds soundEn[0] and the
            // presets shift up by one. For example, presets {A, B} give {soundEn[0], A, B}.
            String[] entryValues = new String[soundNames.length + 1];
            entryValues[0] = AppInitializer.soundEn[0];

            for (int i = 0; i < soundNames.length; i++) {
                // entryValues 保持英文
                entryValues[i + 1] = soundNames[i];
            }

            return entryValues;
        }

        private void setupPlayerPreferences(final Activity activity) {
            // These casts are used without null checks, so settings.xml must define each of these
            // keys with the matching type.
            final ListPreference soundType = ((ListPreference) findPreference("sound_type_vlc"));
            final ListPreference hardward_decode_vitamio = ((ListPreference) findPreference("key_hardward_decode_vitamio"));
            final ListPreference scan_file_size = ((ListPreference) findPreference("key_scan_file_size3"));
            final ListPreference homeFunChoose =  ((ListPreference) findPreference("home_fun"));
            final CheckBoxPreference screenOffPlayingPreference = (CheckBoxPreference) findPreference("key_screen_off_playing");


            // Choosing "1" or "2" first needs notification permission. The change is rejected here
            // and applied later from the callback: onDone applies the new value, and
            // onSettingsOpened applies the previous homeFun. Any other value is saved at once.
            homeFunChoose.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String value = (String) newValue;
                    // 处理新值
                    if (value.equals("1") || value.equals("2")) {
                        try {
                            Utils.checkNotifyPermission(new Utils.NotifyCallback() {
                                @Override
                                public void onDone() {
                                    homeFunChoose.setValue(value);
                                    homeFun = value;
                                }

                                @Override
                                public void onSettingsOpened() {
                                    // homeFun still holds the earlier choice here, because only
                                    // onDone advances it.
                                    homeFunChoose.setValue(homeFun);
                                }
                            }, activity);
                            return false;
                        } catch (Exception e) {
                            return true;
                        }

                    }

                    return true;
                }

            });


            // Turning the item on needs notification permission and is saved only through the
            // callback. Turning it off returns true and saves at once.
            screenOffPlayingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        Boolean selected = (Boolean) newValue;
                        // 开启时先检查权限
                        if (selected ) {
                            Utils.checkNotifyPermission(new Utils.NotifyCallback() {
                                @Override
                                public void onDone() {
                                    ((CheckBoxPreference) preference).setChecked(true);
                                }

                                @Override
                                public void onSettingsOpened() {
                                    ((CheckBoxPreference) preference).setChecked(false);
                                }
                            }, activity);
                            return false; // 阻止默认保存行为
                        }



                        // 允许保存到SharedPreferences
                        return true;

                    } catch (Exception e) {
                        // 权限检查异常时，允许保存（降级处理）
                        return true;
                    }
                }
            });

            // Document mode hides several scan and subtitle items, rejects core "1", and uses
            // other scan-size labels with default "0"; the other branch defaults to "1048576".
            // Both use the same values array.
            if (Utils.isDocumentMode()) {
                PreferenceCategory category = (PreferenceCategory) findPreference("key_player_settings");
                category.removePreference(findPreference("video_type1"));
                category.removePreference(findPreference("key_scan_hide_file"));
                category.removePreference(findPreference("key_scan_cache_file_vlc"));
                category.removePreference(findPreference("key_scan_cache_mu"));
                category.removePreference(findPreference("key_enable_video_join"));
                category.removePreference(findPreference("extern_sdcard"));
                category.removePreference(findPreference("subtitle_size_vlc"));
                category.removePreference(findPreference("subtitle_color_vlc"));
                category.removePreference(findPreference("subtitle_encode_vlc"));


                // Core "1" is refused only in document mode. The toast explains why, and returning
                // false keeps the old core, so onSharedPreferenceChanged never sees the change.
                final ListPreference playerCore = ((ListPreference) findPreference("key_player_core"));
                playerCore.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        if (newValue.equals("1")) {
                            Toast.makeText(KKApplication.getInstance(), R.string.not_support_core2_toast, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        return true;
                    }
                });
                Resources res = getResources();
                // The entries are reset in code so the labels match the mode. The stored value is
                // then applied again so the list shows the current selection.
                scan_file_size.setEntries(res.getStringArray(R.array.player_setting_scan_file_size));
                scan_file_size.setEntryValues(res.getStringArray(R.array.player_setting_scan_file_values));
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(KKApplication.getInstance());
                String value = prefs
                        .getString("key_scan_file_size3", "0");
                scan_file_size.setValue(value);

            } else {
                Resources res = getResources();
                scan_file_size.setEntries(res.getStringArray(R.array.player_setting_scan_file_size2));
                scan_file_size.setEntryValues(res.getStringArray(R.array.player_setting_scan_file_values));
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(KKApplication.getInstance());
                String value = prefs
                        .getString("key_scan_file_size3", "1048576");
                scan_file_size.setValue(value);
            }

            // The hardware-decode item is removed in both modes. The try block keeps a failed
            // lookup or removal from stopping the rest of setup.
            try {
                PreferenceCategory category = (PreferenceCategory) findPreference("key_player_settings");
                category.removePreference(hardward_decode_vitamio);
            } catch (Exception e) {

            }

            // The same array serves as entryValues and as input to localizeEntries, so entry i and
            // value i name the same preset.
            String[] soundNames = buildEntryValues();

            // entries 汉化显示
            soundType.setEntries(localizeEntries(soundNames, soundNames.length));

            // entryValues 保持英文
            soundType.setEntryValues(soundNames);


            // A stored name that matches no current value falls back to soundEn[0]. This happens,
            // for example, with a preset that Utils.getEqualizerPresets no longer returns.
            String currentSoundName = Utils.getSoundType();
            boolean found = false;
            for (int i = 0; i < soundNames.length; i++) {
                if (soundNames[i].equals(currentSoundName)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                soundType.setValue(currentSoundName);
            } else {
                soundType.setValue(AppInitializer.soundEn[0]);
            }
        }

        private void setupExternSdcard() {
            externSdcardPreference = ((FileSelectorPreference) findPreference("extern_sdcard"));
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            String path = prefs.getString("extern_sdcard", getString(R.string.extern_sdcard_summary));
            externSdcardPreference.setSummary(path);
            externSdcardPreference.setListener(externSdcardListener);
        }

        private void setupVideoTypes() {
            videoTypePreference = ((VideoTypeMultiSelectListPreference) findPreference("video_type1"));

            // Rejects a type that is already among the built-in extensions or the saved custom
            // types, compared without regard to case. Otherwise it appends the type, checks it and
            // rebuilds the entries.
            videoTypePreference.setAddListener(new VideoTypeMultiSelectListPreference.OnAddListener() {
                @Override
                public void onAdd(String videoType) {
                    final String[] videoExtensions = Utils.videoExtensions;
                    ArrayList<String> videoExtensionsList = new ArrayList<String>(Arrays.asList(videoExtensions));
                    Set<String> videoExtensionsSet = new HashSet<String>();
                    for (String ex : videoExtensionsList) {
                        videoExtensionsSet.add(ex.toUpperCase());
                    }
                    List<String> savedVideoList = Utils.getSavedVideoTypes(KKApplication.getInstance());
                    Set<String> savedVideoSet = new HashSet<String>();
                    for (String ex : savedVideoList) {
                        savedVideoSet.add(ex.toUpperCase());
                    }
                    if (Utils.containsIgnoreCase(videoExtensionsSet, videoType)
                            || Utils.containsIgnoreCase(savedVideoSet, videoType)) {
                        Toast.makeText(KKApplication.getInstance(), R.string.custom_scan_add_repeate_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The custom list is saved before refreshVideoTypeEntries reads it back, so
                    // the new type appears as a choice.
                    savedVideoList.add(videoType);

                    Utils.setVideoTypes(KKApplication.getInstance(), savedVideoList);
                    // The new type is also checked, by committing the updated set under
                    // video_type1.
                    Set<String> videoTypeSet = videoTypePreference.getValues();
                    videoTypeSet.add(videoType);
                    videoTypePreference.getEditor().putStringSet("video_type1", videoTypeSet).commit();
                    refreshVideoTypeEntries();
                    videoTypePreference.dismissDialog();
                }
            });
            videoTypePreference.setClearListener(new VideoTypeMultiSelectListPreference.OnClearListener() {
                @Override
                public void onClear() {
                    // Unchecks each saved custom type, committing after each removal, and then
                    // empties the saved list. Built-in extensions keep whatever checked state they
                    // had.
                    List<String> deleteList = Utils.getSavedVideoTypes(KKApplication.getInstance());
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(KKApplication.getInstance());
                    for (int i = 0; i < deleteList.size(); i++) {
                        String type = deleteList.get(i);
                        Set<String> videoTypeSet = videoTypePreference.getValues();
                        videoTypeSet.remove(type);
                        videoTypePreference.getEditor().putStringSet("video_type1", videoTypeSet).commit();
                    }
                    Utils.setVideoTypes(KKApplication.getInstance(), new ArrayList<String>());
                    refreshVideoTypeEntries();
                    videoTypePreference.dismissDialog();
                }
            });
            refreshVideoTypeEntries();
        }

        /**
         * Entries and values are the same strings: built-in extensions first, then saved custom
         * types in saved order. For example, built-ins {mp4, mkv} plus saved {abc} give {mp4, mkv,
         * abc}.
         */
        private void refreshVideoTypeEntries() {

            final String[] videoExtensions = Utils.videoExtensions;
            ArrayList<String> videoExtensionsList = new ArrayList<String>(Arrays.asList(videoExtensions));
            List<String> savedList = Utils.getSavedVideoTypes(KKApplication.getInstance());
            for (int i = 0; i < savedList.size(); i++) {
                videoExtensionsList.add(savedList.get(i));
            }
            String[] entryValues = videoExtensionsList.toArray(new String[0]);
            videoTypePreference.setEntries(entryValues);
            videoTypePreference.setEntryValues(entryValues);
        }

        private void setupPressLogPreference(final Activity context) {
            // Hands the export to LogExporter with a main-looper handler. Returning true marks the
            // tap as handled.
            Preference pressLogPref = findPreference("pref_press_log");
            if (pressLogPref != null) {
                pressLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        LogExporter.export(context, new Handler(context.getMainLooper()));
                        return true;
                    }
                });
            }
        }

        /**
         * These hold the tap count and the time of the last tap. They belong to the fragment
         * instance, so a new fragment starts from zero.
         */
        private int clickCount = 0;
        private long lastClickTime = 0;

        private void setupClearDataPreference(final Activity context) {
            final Preference clearDataPref = findPreference("pref_clear_data");
            if (clearDataPref != null) {
                // The original summary is kept so it can be restored after a reset or a cancel;
                // the item must have a summary in the XML.
                clearDataSummary = clearDataPref.getSummary().toString();
                clearDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        long now = System.currentTimeMillis();
                        // A gap of more than 5000 ms starts the count again. For example, taps at
                        // 0, 1 and 7 s count as 1, 2, then 1 again.
                        if (now - lastClickTime > 5000) {
                            // 超过5秒未点击，重置计数
                            clickCount = 0;
                            clearDataPref.setSummary(clearDataSummary);
                        }
                        lastClickTime = now;

                        clickCount++;

                        // The eighth tap inside the window opens the dialog. Before that, the
                        // summary shows the taps still needed; after 3 taps it shows 5.
                        if (clickCount >= 8) {
                            showActivationDialog(context);
                            clickCount = 0;

                            clearDataPref.setSummary(clearDataSummary);
                        } else {
                            int remainingClicks = 8 - clickCount;
                            String promptMessage = String.format(context.getString(R.string.shareware_click_to_activate_summary), remainingClicks);
                            clearDataPref.setSummary(promptMessage);
                        }
                        return true;
                    }
                });
            }
        }

        /**
         * The dialog cannot be cancelled, so it closes only through its two buttons. Confirm runs
         * the clearing; cancel restores the summary and resets the count.
         */
        private void showActivationDialog(final Activity context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.shareware_confirm_title);
            builder.setMessage(R.string.shareware_confirm_message);
            builder.setPositiveButton(R.string.shareware_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runActivation(context);
                }
            });
            builder.setNegativeButton(R.string.shareware_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Preference clearDataPref = findPreference("pref_clear_data");
                    if (clearDataPref != null) {
                        clearDataPref.setSummary(clearDataSummary);
                    }
                    clickCount = 0;
                }
            });
            builder.setCancelable(false); // 点击外部不可关闭
            builder.show();
        }

        private void runActivation(final Activity context) {
            // The progress dialog is shown before the work starts and is dismissed on the main
            // thread only after clearAppData returns, just before the restart.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.shareware_progress_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false); // 进度加载期间不可取消
            progressDialog.show();

            // 在后台线程执行清理操作
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The clearing runs off the main thread while the dialog shows its spinner. UI
                    // work returns through the main-looper handler.
                    DataCleaner.clearAppData(context);

                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Utils.restartApp(context);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Any OK result is handled as the folder picker's answer. CLEAR_SAVE_DATA_KEY resets
     * extern_sdcard to the default summary text. Otherwise the first returned path is stored only
     * if it names an existing directory.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            ArrayList<String> pathList = data.getStringArrayListExtra("selector_bundle_paths");
            String clearData = data.getStringExtra("CLEAR_SAVE_DATA_KEY");// 清理外置SDCARD
            if (clearData != null) {
                prefs.edit().putString("extern_sdcard",getString(R.string.extern_sdcard_summary)).commit();
                // Passes the new value to the fragment's extern_sdcard item so its summary can
                // follow.
                SettingsFragment.externSdcardPreference.onSharedChanged(prefs, "extern_sdcard");
            } else {
                // Only the first selected path is used, and any further selections are ignored.
                if (pathList.size() > 0) {
                    String path = pathList.get(0);
                    if (path != null) {
                        File file = new File(path);
                        if ((file.exists()) && (file.isDirectory())) {
                            prefs.edit().putString("extern_sdcard",path).commit();
                            SettingsFragment.externSdcardPreference.onSharedChanged(prefs, "extern_sdcard");
                        }
                    }
                }
            }
        }
    }

    public void selectExternSdcardFolder() {
        // Opens FileSelectActivity in directory-selection mode, and its answer arrives in
        // onActivityResult.
        Intent intent = new Intent();
        intent.setClass(KKApplication.getInstance(),
                FileSelectActivity.class);
        intent.putExtra("selector_request_code_key", Config.REQUEST_DIR);
        this.startActivityForResult(intent,
                REQUEST_CODE);
    }

}
