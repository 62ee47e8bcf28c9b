package pt.ipp.isep.dei.asc.broadcasttester;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class MainActivity extends Activity {
    private TextView status;
    private TextView current;
    private TextView historic;
    private CheckBox makeReplies;
    private Button exitButton;
    private Button resetButton;

    private Boolean exit;
    private SendReceive sendReceive;
    private Thread thread;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First things first: load the user interface ...
        setContentView(R.layout.activity_main);
        exit=false;

        // Get screen widget references (that could be changed)...
        status=findViewById(R.id.status);
        current=findViewById(R.id.current);
        historic=findViewById(R.id.historic);

        // Get other objects ...
        makeReplies=findViewById(R.id.makeReplies);

        exitButton=findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set variable to exit the program ...
                status.setText("EXITING ...");
                sendReceive.DoExit();
                exit=true;
            }
        });


        resetButton=findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set variable to reset socket and local address information
                status.setText("RESETING ...");
                sendReceive.DoReset();
            }
        });

        // Start Receiver object in a new Thread/Task
        sendReceive = new SendReceive();
        thread = new Thread(sendReceive);
        thread.start();

        // Set up handler to restart refreshing the UI again after a delay
        // According to documentation this will run on the main (UI) thread
        handler = new Handler();
        startRefreshingUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        status.setText("EXITING ...");
        sendReceive.DoExit();
        exit=true;
    }

    /*******************************************************************
     * UI accessor methods...
     ******************************************************************/

    // Every 500 msecs, update the UI from the Receiver data ...
    Runnable updateUI = new Runnable() {
        // This is what happens every time
        public void run() {
            // If required, exit the program ...
            if (exit) {
                // Wait for Receiver thread to complete ...
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // nothing to do!!
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
            // Update the UI using Receiver object values ...
            status.setText(sendReceive.GetStatus());
            current.setText(sendReceive.GetCurrent());
            historic.setText(sendReceive.GetHistoric());
            sendReceive.SetMakeReplies(makeReplies.isChecked());

            // Note that postDelayed() will result in this Runnable
            // occurring on the UI Thread not on the Receiver Thread.
            // Set the delay to 500 milliseconds or a half a second
            handler.postDelayed(updateUI, 500);
        }
    };

    // For the first time, schedule a run of the UI update method
    void startRefreshingUI() {
        // call run() directly the first time ...
        updateUI.run();
    }
}
