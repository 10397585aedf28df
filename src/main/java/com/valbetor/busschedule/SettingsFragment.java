/*
 * Settings screen that loads current values from AppState.apiService into checkboxes and a
 * spinner, then writes each change back through saveSettings. The alarm checkbox and interval
 * spinner also start, restart or cancel the alarm through AppState.timeService. The notification
 * checkbox controls whether the sound checkbox is enabled. refreshState matches the database
 * panel, version text and load/backup buttons to storage and the data directory. It runs at the
 * end of onCreateView and again on each SETTINGSCHANGED_EVENT broadcast, whose receiver is
 * registered in onStart and removed in onStop, so refreshes only arrive while the fragment is
 * started.
 */
package com.valbetor.busschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

public class SettingsFragment extends Fragment {
    // Update interval in minutes
    int[] intervalValues = {5, 10, 15};

    LinearLayout dbPanel;
    CheckBox soundCheckBox;
    TextView versionDateText;
    /**
     * A new receiver is created in each onStart, and onStop unregisters that same instance.
     */
    SettingsChangeReceiver settingsReceiver;
    Button loadButton;
    Button backupButton;

    /**
     * Syncs the database panel, version text and button states with current storage. It needs
     * onCreateView to have assigned versionDateText, backupButton and loadButton.
     */
    public void refreshState() {
        // Настройки базы данных - панель
        if (dbPanel != null) {
            // GONE removes the panel from layout entirely while the database is closed.
            if (AppState.dataStorage.isDatabaseOpen()) dbPanel.setVisibility(View.VISIBLE);
            else dbPanel.setVisibility(View.GONE);
        }

        versionDateText.setText(AppState.dataStorage.getVersionDate());

        // Блокировка кнопок в зависимости от доступности карты памяти
        if (new File(AppState.dataDir).canWrite() != true) {
            backupButton.setEnabled(false);
            loadButton.setEnabled(false);
        }
        else {
            // Loading is enabled only while dbHelper reports its database open.
            if (AppState.dbHelper.isDatabaseOpen() == true) {
                loadButton.setEnabled(true);

                // A fresh listener is set on every refresh and replaces the previous one.
                loadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppState.dataDir == null) {
                            // Instead of opening the loader, a broadcast on the EVENTS action
                            // carries the savedirnotfount text under "message".
                            Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                            intent.putExtra("message", getString(R.string.savedirnotfount));
                            getContext().sendBroadcast(intent);
                        }
                        else {
                            // LoadingFragment is shown through the activity's fragment manager
                            // with an empty tag.
                            new LoadingFragment().show(getActivity().getSupportFragmentManager(), "");
                        }
                    }
                });
            }
            else {
                loadButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            try {
                setHasOptionsMenu(true);

                MainActivity activity = (MainActivity) getActivity();
                activity.toolbar.setTitle(R.string.menu_settings);
                activity.navigationView.setCheckedItem(R.id.nav_settings);

                // Проверка времени
                CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.settingChkAutoTime);
                // The checkbox is set before its listener is attached, so loading the saved value
                // does not trigger a save or reschedule. The other checkboxes below follow the
                // same order.
                checkBox.setChecked(AppState.apiService.alarmClock);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                        // AppState.alarmEnabled follows this checkbox, and the interval spinner
                        // reads it to decide whether to restart the alarm.
                        AppState.alarmEnabled = isOn;
                        AppState.apiService.alarmClock = isOn;
                        AppState.apiService.saveSettings();

                        // Unchecking cancels the alarm. Checking schedules it and broadcasts a
                        // message on the EVENTS action.
                        if (isOn == false) {
                            AppState.timeService.cancelAlarm();
                        } else {
                            AppState.timeService.scheduleAlarm();
                            Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                            intent.putExtra("message", getString(R.string.transporteventupdatenowepnabled));
                            getContext().sendBroadcast(intent);
                        }
                    }
                });

                CheckBox notifyCheckBox = (CheckBox) rootView.findViewById(R.id.settingNotChk);
                soundCheckBox = (CheckBox) rootView.findViewById(R.id.settingNotSoundChk);
                notifyCheckBox.setChecked(AppState.apiService.notificationEnabled);
                // The sound option starts disabled when notifications are off, but its saved
                // checked value is still loaded.
                if (AppState.apiService.notificationEnabled == false) {
                    soundCheckBox.setEnabled(false);
                }
                soundCheckBox.setChecked(AppState.apiService.notifySound);
                soundCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The null guard keeps the listener from touching soundCheckBox before
                        // it has been assigned.
                        if (soundCheckBox == null) return;
                        AppState.apiService.notifySound = isChecked;
                        AppState.apiService.saveSettings();
                    }
                });

                notifyCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (soundCheckBox == null) return;
                        AppState.apiService.notificationEnabled = isChecked;
                        // Turning notifications off also clears the sound flag and unchecks the
                        // sound box. That setChecked fires the sound listener, which stores false
                        // and saves. The save below then stores notificationEnabled as well.
                        if (isChecked == false) {
                            AppState.apiService.notifySound = false;
                            soundCheckBox.setChecked(false);
                        }
                        AppState.apiService.saveSettings();
                        // The sound checkbox is usable only while notifications are on.
                        soundCheckBox.setEnabled(isChecked);
                    }
                });

                // Частота обновлений
                Spinner spinner = rootView.findViewById(R.id.selectCycles);
                // Labels line up with intervalValues by position: 0 is 5 minutes, 1 is 10 and 2 is
                // 15.
                String[] spinnerContent = new String[]
                        {"5мин",
                                "10мин",
                                "15мин"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerContent);
                spinner.setAdapter(adapter);
                // Текущий индекс
                for (int i = 0; i < intervalValues.length; i++) {
                    if (intervalValues[i] == AppState.leadMinutes) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // A selection equal to the current leadMinutes does nothing. For example,
                        // with leadMinutes 10, picking position 2 stores 15 in leadMinutes and
                        // timeInterval, saves, and reschedules only if the alarm is enabled.
                        if (intervalValues[i] != AppState.leadMinutes) {
                            AppState.leadMinutes = intervalValues[i];
                            AppState.apiService.timeInterval = AppState.leadMinutes;
                            AppState.apiService.saveSettings();
                            // alarmEnabled is set by the alarm checkbox listener above.
                            if (AppState.alarmEnabled) AppState.timeService.scheduleAlarm();
                        }
                    }

                    @Override public void onNothingSelected(AdapterView<?> adapterView) {}
                });

                // These views are assigned before refreshState at the end of this block, which
                // needs them.
                versionDateText = (TextView) rootView.findViewById(R.id.textSelSearchInfo);
                dbPanel = (LinearLayout) rootView.findViewById(R.id.dbPanel);
                backupButton = (Button) rootView.findViewById(R.id.buttonBackup);
                backupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The backup work is handed to AppState.updateLoader.
                        AppState.updateLoader.backup();
                    }
                });
                loadButton = (Button) rootView.findViewById(R.id.buttonLoad);

                CheckBox autoUpdatesChk = (CheckBox) rootView.findViewById(R.id.autoUpdatesChk);
                // Loaded first, and then each toggle is saved immediately.
                autoUpdatesChk.setChecked(AppState.apiService.autoUpdatesEnabled);
                autoUpdatesChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppState.apiService.autoUpdatesEnabled = isChecked;
                        AppState.apiService.saveSettings();
                    }
                });

                Button colorButton = (Button) rootView.findViewById(R.id.buttonSelectColor);

                colorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback body below colors the toolbar and navigation view with the
                        // color passed to b. It sets the drawer list to colorAccent whatever that
                        // color is.
                        b.a.b_2 picker = new b.a.b_2(getActivity());
                        picker.j();
                        picker.i(new b.a.b_2.c() {
                            @Override
                            public void a() {
                            }

                            @Override
                            public void b(int position, int color) {
                                (((MainActivity)getActivity()).findViewById(R.id.main_toolbar)).setBackgroundColor(color);
                                (((MainActivity)getActivity()).findViewById(R.id.nav_view)).setBackgroundColor(color);
                                (((MainActivity)getActivity()).findViewById(R.id.drawer_list)).setBackgroundColor(getContext().getColor(R.color.colorAccent));
                                // On API 21 and up the window is flagged to draw system bar
                                // backgrounds, which setStatusBarColor needs in order to take
                                // effect.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = getActivity().getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor(getContext().getColor(R.color.colorPrimaryDark));
                                }
                            }
                        });
                    }
                });

                // Runs last, once versionDateText, dbPanel, backupButton and loadButton have been
                // assigned.
                refreshState();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return rootView;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return getView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        settingsReceiver = new SettingsChangeReceiver();
        IntentFilter filter = new IntentFilter("com.valbetor.busschedule.SETTINGSCHANGED_EVENT");
        // The receiver is registered only for the started period and is paired with
        // unregisterReceiver in onStop.
        getActivity().registerReceiver(settingsReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(settingsReceiver);
    }

    class SettingsChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads storage state whenever another part of the app broadcasts a settings
            // change.
            refreshState();
        }
    }
}
