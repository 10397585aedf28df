/*
 * A dialog that deletes the schedule database files whose ids are passed in its arguments, using a
 * background thread that starts when the dialog starts. showWithIds stores the id list and shows
 * the dialog, onCreateView builds the progress view and the handler, and onStart calls
 * deleteSelected. The worker closes storage, removes files, repairs the header bindings, reopens
 * storage, broadcasts change events and reports progress through handler posts to the UI thread.
 */
package com.valbetor.busschedule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;

//окно удаления файла
public class DeleteDialogFragment extends AppCompatDialogFragment {

    /**
     * The view fields are set in onCreateView and read only by the runnables the worker posts.
     */
    LinearLayout contentLayout;
    ProgressBar progressBar;
    TextView statusText;
    Button confirmButton;
    /**
     * A non-null worker marks the deletion as started, so repeated onStart calls on the same
     * instance never run it twice.
     */
    Thread worker;
    /**
     * Created in onCreateView on the main thread, which runs before onStart, so the worker's posts
     * land on the UI thread.
     */
    private Handler handler;

    /**
     * Each id names two files in AppState.dataDir, "<id>.db" and "<id>.md5".
     */
    ArrayList<Long> selectedIds;

    void deleteSelected(){
        if (worker == null) {
            // Kept from onStart, so the worker and its posts still reach the activity after the
            // dialog is dismissed; the ids come from the arguments, which outlive a recreation.
            final Activity activity = getActivity();
            selectedIds = (ArrayList<Long>) getArguments().getSerializable("ids");
            worker = new Thread(new Runnable() {
                public void run() {
                    handler.post(new Runnable(){
                        public void run(){
                            // The views stay set after a dismissal; the posts then update the
                            // detached views through the activity kept above.
                            if(progressBar==null) return;
                            progressBar.setVisibility(View.VISIBLE);
                            statusText.setText(activity.getString(StringIds.deleteProgress));
                            contentLayout.setVisibility(View.GONE);//скрываю содержимое
                        }
                    });
                    // Closes the data storage and the time service before any file is deleted, so no
                    // open handle points at a removed .db file.
                    AppState.dataStorage.closeDatabase();
                    AppState.timeService.close();

                    for(int i=0;i<selectedIds.size();i++){
                        //если нужно удалить текущую базу, переключаюсь на дефолтную
                        if(AppState.currentVersion==selectedIds.get(i)){
                            AppState.currentVersion=AppState.fallbackVersion;
                            AppState.selectedBusId =-1;
                            AppState.selectedStopId =-1;
                            AppState.departureTime =-1;
                            AppState.apiService.flightId = -1;
                            AppState.apiService.appId =AppState.currentVersion;
                            AppState.apiService.saveSettings();
                        }
                        File d = new File(AppState.dataDir+"/"+String.valueOf(selectedIds.get(i))+".db");
                        // A missing file is skipped, so an id with no files on disk does no harm.
                        if (d.exists()) {
                            d.delete();
                        }
                        File f = new File(AppState.dataDir+"/"+String.valueOf(selectedIds.get(i))+".md5");
                        if (f.exists()) {
                            f.delete();
                        }
                    }

                    //удаляю привязку и проверяю целостность оставшихся
                    if(AppState.dataDir !=null) {
                        // resetBindings sets every row except the fallback to unbound, then
                        // verifyDatabases binds only the ids whose .db still opens, so deleted ids
                        // stay unbound.
                        AppState.dbHelper.resetBindings();
                        AppState.dbHelper.verifyDatabases();
                    }

                    // Reinitializes before reopening the time service, because both were closed above.
                    AppState.initialize();
                    AppState.timeService.open();

                    AppState.timeService.save();

                    // These broadcasts tell receivers that the time and the settings changed after
                    // the switch.
                    Intent newTimeIntent = new Intent("com.valbetor.busschedule.NEWTIME_EVENT");
                    activity.sendBroadcast(newTimeIntent);

                    Intent intSettings=new Intent("com.valbetor.busschedule.SETTINGSCHANGED_EVENT");
                    activity.sendBroadcast(intSettings);

                    //показ результата удаления
                    handler.post(new Runnable(){
                        public void run(){
                            if(progressBar==null) return;
                            contentLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            statusText.setText(activity.getString(StringIds.deleteComplete));
                        }
                    });
                }});
            worker.start();
        }
    }

    public void showWithIds(FragmentManager manager, String tag, ArrayList<Long> ids){
        // The arguments must be set before show, because deleteSelected reads "ids" from them when
        // the dialog starts.
        Bundle args = new Bundle();
        args.putSerializable("ids", ids);
        setArguments(args);
        show(manager,tag);
    }

    public DeleteDialogFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view starts in the progress state; the worker's final post shows the content and
        // hides the bar.
        View root_view = inflater.inflate(LayoutIds.deleteDialog, null);

        progressBar=(ProgressBar)root_view.findViewById(ViewIds.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        statusText=(TextView)root_view.findViewById(ViewIds.statusText);
        statusText.setText(getActivity().getString(StringIds.deleteProgress));
        contentLayout =(LinearLayout)root_view.findViewById(ViewIds.contentLayout);
        contentLayout.setVisibility(View.GONE);

        //кнопка команды
        confirmButton=(Button)root_view.findViewById(ViewIds.closeButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing only closes the dialog; a running worker carries on.
                dismiss();
            }
        });

        handler = new Handler();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return  root_view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Starts the deletion on the first start; the worker check ignores later starts.
        deleteSelected();
    }
}
