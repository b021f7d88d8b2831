/*
 * Shows and edits MediaPlayerService's audio effects: equalizer bands and presets, virtualizer and
 * bass boost strength, and a live visualizer. onCreate starts and binds the service, and
 * PlayerServiceConnection wraps the binder in a ServiceHolder that every update and listener goes
 * through, doing nothing while it is null. refreshUi builds the preset spinner and band seek bars
 * once, then the update*Ui methods copy the service's current values into the views. User changes
 * reach the service when a drag ends or a box is ticked, and are saved to slot 0. Named slots 1 to
 * 5 are saved with commitEffect and restored through AudioEffectSetting, with their names kept in
 * SharedPreferences.
 */
package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.adapter.StringListAdapter;
import jp.co.melvovo.android.localplayer.fragment.view.EqualizerMeterVisualizerView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffectSetting;
import jp.co.melvovo.android.localplayer.mediaplayer.VisualizerManager;
import jp.co.melvovo.android.localplayer.service.IMediaPlayerServiceVisualizerCallback;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class EqualizerActivity extends BaseActivity {
    final static String logTag = EqualizerActivity.class.getSimpleName();
    
    /**
     * Package-private so EqualizerActivity$$ViewInjector can assign it during ButterKnife.inject
     * in onCreate.
     */
    Spinner equalizerSpinner;

    /**
     * Receives capture data from the visualizer callback; the handler's message 104 calls its
     * update().
     */
    EqualizerMeterVisualizerView visualizerView;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every method that calls
     * the service reads it into a local and checks it first.
     */
    ServiceHolder serviceHolder;
    /**
     * One container view per equalizer band, in band order, filled once by refreshUi. The list
     * index equals the band index stored as each SeekBar's tag.
     */
    List<View> seekBarViews = new ArrayList<>();
    // set once the preset list and the band views have been set up
    private boolean updating = false;

    /** Whether bindService in onCreate succeeded; onDestroy unbinds only then. */
    private boolean serviceBound;
    private SeekArc virtualizerSeekArc;
    private SeekArc bassBoostSeekArc;

    /**
     * Set in onCreateOptionsMenu. showRenamePresetDialog and refreshPresetTitles look up items in
     * it, so they need the menu to exist first.
     */
    private Menu optionsMenu;

    /**
     * Built during construction on the main thread, so the Handler uses the main looper and
     * VisualizerMessageCallback may touch views.
     */
    private Handler handler = new Handler(new VisualizerMessageCallback(this));

    /**
     * Gets the handler, whose callback reacts to message codes 101 to 104.
     */
    private VisualizerManager visualizerManager = new VisualizerManager(
            handler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_equalizer);
        // Runs after setContentView because the injector looks the views up in the inflated
        // layout.
        ButterKnife.inject(this, this);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Clears only the show-home flag: the home icon is hidden while the up arrow stays.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        virtualizerSeekArc = (SeekArc) findViewById(R.id.seekVirtualizerStrength);
        virtualizerSeekArc
                .setOnSeekArcChangeListener(new VirtualizerArcListener(this));

        bassBoostSeekArc = (SeekArc) findViewById(R.id.seekBassBoost);
        bassBoostSeekArc
                .setOnSeekArcChangeListener(new BassBoostArcListener(this));
        
        Intent intent = new Intent(this, MediaPlayerService.class);
        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        startService(intent);
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int getLayoutId() {
        // Layout and views are set up directly in onCreate, so this returns -1 and setupViews is
        // empty.
        return -1;
    }

    @Override
    public void setupViews() {

    }

    @Override
    protected void onDestroy() {
        LogUtil.debug(logTag, "onDestroy");
        // The callback is unregistered while the binder is still bound, because unregistering
        // calls the service through serviceHolder.
        unbindVisualizerCallback();

        // Unbinds whenever the bind succeeded, even if no connection was delivered.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtil.debug(logTag, "onPause");
        super.onPause();
        // Stops visualizer delivery while the activity is not in the foreground; onResume
        // registers it again.
        unbindVisualizerCallback();
        visualizerManager.stop();
    }

    @Override
    protected void onResume() {
        LogUtil.debug(logTag, "onResume");
        super.onResume();
        visualizerManager.start(50);
        // On the first resume serviceHolder is still null, since the connection arrives
        // asynchronously. onServiceConnected then does the same refresh and registration.
        if (serviceHolder != null) {
            refreshUi(true);
            bindVisualizerCallback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.equalizer_menu, menu);

        this.optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so renamed slots 1 to 5 appear under both the
        // load and save items.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        refreshPresetTitles(pref, 1);
        refreshPresetTitles(pref, 2);
        refreshPresetTitles(pref, 3);
        refreshPresetTitles(pref, 4);
        refreshPresetTitles(pref, 5);
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.debug(logTag, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Parent items of the save and load submenus; the work is done by the numbered child
            // items below.
            case R.id.action_preset_save:
                return true;
            case R.id.action_preset_load:
                return true;
                
            case R.id.equalizer_save_preset1:
                showRenamePresetDialog(1);
                return true;
            case R.id.equalizer_save_preset2:
                showRenamePresetDialog(2);
                return true;
            case R.id.equalizer_save_preset3:
                showRenamePresetDialog(3);
                return true;
            case R.id.equalizer_save_preset4:
                showRenamePresetDialog(4);
                return true;
            case R.id.equalizer_save_preset5:
                showRenamePresetDialog(5);
                return true;
                
            case R.id.equalizer_load_preset1:
                loadPreset(item, 1);
                return true;
            case R.id.equalizer_load_preset2:
                loadPreset(item, 2);
                return true;
            case R.id.equalizer_load_preset3:
                loadPreset(item, 3);
                return true;
            case R.id.equalizer_load_preset4:
                loadPreset(item, 4);
                return true;
            case R.id.equalizer_load_preset5:
                loadPreset(item, 5);
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the spinner and band views at most once, guarded by updating. With init true it then
     * copies the current band, virtualizer and bass boost values into the views, even if the build
     * was skipped.
     */
    void refreshUi(boolean init) {
        final ServiceHolder holder = this.serviceHolder;
        if (!updating && holder != null) {
            try {
                // Set before the first remote call and never cleared, so a failed build is not
                // retried either.
                updating = true;
                LinearLayout layout = (LinearLayout) findViewById(R.id.layoutBandlevels);
                short eqpresets = holder.getNumberOfPresets();
                List<String> presets = new ArrayList<String>();
                // Position 0 is the customize entry, so service preset i sits at spinner position
                // i + 1.
                presets.add(getString(R.string.label_equalizer_spinner_preset_customize));
                if (eqpresets > 0) {
                    for (short i = 0; i < eqpresets; i++) {
                        presets.add(holder.getPresetName(i));
                    }
                }
                StringListAdapter stringListAdapter = new StringListAdapter(
                        this, presets);
                equalizerSpinner.setAdapter(stringListAdapter);
                short eqpreset = holder.getCurrentPreset();
                // Example: current preset 2 selects position 3. A negative preset, or one past the
                // list, keeps the default selection.
                if (eqpreset >= 0 && presets.size() > (eqpreset + 1)) {
                    equalizerSpinner.setSelection(eqpreset + 1);
                }

                equalizerSpinner
                        .setOnItemSelectedListener(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                    View view, int position, long id) {
                                try {
                                    // Position 0 is ignored, so choosing customize, or the reset
                                    // after a band drag, leaves the service's levels unchanged.
                                    if (0 < position) {
                                        holder.usePreset((short) (position - 1));
                                        updateBandsUi();
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                short bands = holder.getNumberOfBands();
                for (int i = 0; i < bands; i++) {
                    // Finds views equalizer_view_seekbar1 to N by resource name, so the layout
                    // needs one such view per band. A missing name gives id 0, a null view and an
                    // exception on the next lookup, caught below.
                    View view = layout.findViewById(getResources().getIdentifier(
                            "equalizer_view_seekbar" + (i + 1), "id", getPackageName()));
                    seekBarViews.add(view);

                    SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
                    // Band index, read back by BandSeekBarListener.
                    seekBar.setTag(new Integer(i));
                    // Each listener keeps the holder passed here instead of reading
                    // activity.serviceHolder.
                    seekBar.setOnSeekBarChangeListener(new BandSeekBarListener(this, holder));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (init) {
            updateBandsUi();
            updateVirtualizerUi();
            updateBassBoostUi();
        }
    }

    /**
     * Maps each band level onto a SeekBar that starts at 0. max becomes |min| + max and progress
     * becomes |min| + level. Example: a range of -1500..1500 gives max 3000, and a level of -300
     * gives progress 1200 and the label "-3dB". Integer division truncates toward zero, so -250
     * shows "-2dB". A center value of 60000 shows "60Hz".
     */
    final void updateBandsUi() {
        ServiceHolder holder = this.serviceHolder;
        if (holder != null) {
            CheckBox checkEqualizer = (CheckBox) findViewById(R.id.checkEqualizer);

            try {
                // Effect id 1 is the equalizer, as in onClickCheckbox.
                checkEqualizer.setChecked(holder.isEffectEnabled(1));
                short bands = holder.getNumberOfBands();
                int min = holder.getBandLevelRange()[0];
                int max = holder.getBandLevelRange()[1];
                for (int i = 0; i < seekBarViews.size(); i++) {
                    View view = seekBarViews.get(i);
                    SeekBar seekBar = (SeekBar) view
                            .findViewById(R.id.seekBar);
                    if (i < bands) {
                        TextView textFreq = (TextView) view
                                .findViewById(R.id.textFreq);
                        TextView textFreqMax = (TextView) view
                                .findViewById(R.id.textFreqMax);

                        int bandLevel = holder.getBandLevel((short) i);
                        int centerLevel = holder.getCenterFreq((short) i);
                        seekBar.setMax(Math.abs(min) + max);
                        seekBar.setProgress(Math.abs(min) + bandLevel);
                        textFreq.setText(bandLevel / 100 + "dB");
                        textFreqMax.setText((centerLevel / 1000) + "Hz");
                    } else {
                        // Reached only when seekBarViews holds more entries than the service now
                        // reports bands.
                        seekBar.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void updateVirtualizerUi() {
        ServiceHolder holder = this.serviceHolder;
        if (holder != null) {
            CheckBox checkVirtualizer = (CheckBox) findViewById(R.id.checkVirtualizer);
            TextView textVirtualizer = (TextView) findViewById(R.id.textVirtualizer);
            try {
                checkVirtualizer.setChecked(holder.isEffectEnabled(3));
                short strength = holder.getVirtualizerStrength();
                SeekArc seekVirtualizer = (SeekArc) findViewById(R.id.seekVirtualizerStrength);
                seekVirtualizer.setProgress(strength);
                textVirtualizer.setText(Integer.toString(strength));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void updateBassBoostUi() {
        ServiceHolder holder = this.serviceHolder;
        if (holder != null) {
            CheckBox checkBassBoost = (CheckBox) findViewById(R.id.checkBassBoost);
            TextView textBassBoost = (TextView) findViewById(R.id.textBassBoost);
            try {
                checkBassBoost.setChecked(holder.isEffectEnabled(2));
                short strength = holder.getBassBoostStrength();
                SeekArc seekBassBoost = (SeekArc) findViewById(R.id.seekBassBoost);
                seekBassBoost.setProgress(strength);
                textBassBoost.setText(Integer.toString(strength));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service to switch the effect and compares the state it reports with the checkbox.
     * On a mismatch it toasts and sets the box back to the reported state. Otherwise it saves the
     * new state to slot 0.
     */
    private void toggleEffect(int id, CheckBox checkBox) {
        ServiceHolder holder = this.serviceHolder;
        if (holder != null) {
            try {
                boolean isChecked = checkBox.isChecked();
                boolean effect = holder
                        .setEffectEnabled(id, isChecked);
                if (effect != isChecked) {
                    Toast.makeText(EqualizerActivity.this,
                            R.string.msg_equalizer_enable_failed,
                            Toast.LENGTH_SHORT).show();
                    checkBox.setChecked(effect);
                } else {
                    commitEffect(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onClickCheckbox(CheckBox checkBox) {
        // effect ids: 1 equalizer, 2 bass boost, 3 virtualizer
        if (checkBox.getId() == R.id.checkEqualizer) {
            toggleEffect(1, checkBox);
            updateBandsUi();
        } else if (checkBox.getId() == R.id.checkVirtualizer) {
            toggleEffect(3, checkBox);
            updateVirtualizerUi();
        } else if (checkBox.getId() == R.id.checkBassBoost) {
            toggleEffect(2, checkBox);
            updateBassBoostUi();
        }
    }

    private void showRenamePresetDialog(final int presetId) {
        // The current name is read from the load item of the same slot. refreshPresetTitles keeps
        // the load and save items' titles equal.
        int menuId = getResources().getIdentifier("equalizer_load_preset"+presetId, "id", getPackageName());

        MenuItem item = optionsMenu.findItem(menuId);
        final CharSequence title = item.getTitle();
        
        final EditText editText = new EditText(this);
        editText.setText(title.toString());
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.title_dialog_equalizer_preset_name))
            .setView(editText)
            .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty name does nothing: the dialog closes without saving.
                    if (!TextUtils.isEmpty(editText.getText())) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EqualizerActivity.this);
                        savePresetName(pref, presetId, editText.getText().toString());
                        // Naming a slot also stores the current effect settings in it, so the save
                        // menu both names and saves the preset.
                        commitEffect(presetId);
                        refreshPresetTitles(pref, presetId);
                        Toast.makeText(EqualizerActivity.this, getString(R.string.msg_preset_rename), Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(R.string.label_cancel, null)
            .show();
    }
    
    /**
     * Needs optionsMenu to be set and both items equalizer_load_presetN and equalizer_save_presetN
     * to exist in it.
     */
    private void refreshPresetTitles(SharedPreferences pref, int presetId) {
        int menuId1 = getResources().getIdentifier("equalizer_load_preset"+presetId, "id", getPackageName());
        int menuId2 = getResources().getIdentifier("equalizer_save_preset"+presetId, "id", getPackageName());
        String title = loadPresetName(pref, presetId);
        optionsMenu.findItem(menuId1).setTitle(title);
        optionsMenu.findItem(menuId2).setTitle(title);
    }
    
    private void savePresetName(SharedPreferences pref, int presetId, String title) {
        SharedPreferences.Editor editor = pref.edit();
        // Names are stored per slot under key.preset.name.N, with N from 1 to 5.
        editor.putString("key.preset.name." + presetId, title);
        editor.commit();
    }

    private String loadPresetName(SharedPreferences pref, int presetId) {
        // With no saved name, the slot falls back to the string resource label_presetN.
        int defaultNameId = getResources().getIdentifier("label_preset"+presetId, "string", getPackageName());
        return pref.getString("key.preset.name." + presetId, getString(defaultNameId));
    }
    
    /**
     * Restores a saved slot. A stored preset of -1 means custom levels, which are pushed band by
     * band. Any other value selects spinner position preset + 1 and applies that preset. The
     * strengths are then set, and all three parts of the UI are read back from the service.
     */
    private void loadPreset(MenuItem item, int id) {
        ServiceHolder holder = this.serviceHolder;
        if (holder != null) {
            try {
                AudioEffectSetting setting = new AudioEffectSetting(this);
                AudioEffectSetting.load(setting, id);
                if (setting.getPreset() == -1) {
                    for (int i = 0; i < setting.getBandCount(); i++) {
                        holder.setBandLevel(i, setting.getBandLevel(i));
                    }
                } else {
                    equalizerSpinner.setSelection(setting.getPreset() + 1);
                    holder.usePreset(setting.getPreset());
                }
                holder.setVirtualizerStrength(setting.getVirtualizerStrength());
                holder.setBassBoostStrength(setting.getBassBoostStrength());
                updateBandsUi();
                updateVirtualizerUi();
                updateBassBoostUi();
                // Callers here pass 1 to 5; a slot 0 load would show no toast.
                if (id > 0) {
                    Toast.makeText(this, getString(R.string.msg_preset_load, item.getTitle()), Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Kept in a field so onDestroy unbinds the same instance that was passed to bindService.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection(this);

    /**
     * Saves the effects to the slot: 0 after each change, 1 to 5 when a preset is saved.
     */
    final void commitEffect(int slot) {
        ServiceHolder holder = this.serviceHolder;
        if (null != holder) {
            try {
                holder.saveEffects(slot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also serves as the registration flag: bindVisualizerCallback skips while it is non-null, and
     * unbindVisualizerCallback clears it in finally even when the remote call fails.
     */
    IMediaPlayerServiceVisualizerCallback.Stub visualizerCallback;

    final void bindVisualizerCallback() {
        // Registers only when connected, when the visualizer manager reports enabled, and when no
        // callback is held yet. Repeated calls from the handler and from onResume therefore add no
        // duplicates.
        if (serviceHolder != null && visualizerManager.isEnabled()
                && visualizerCallback == null) {
            try {
                visualizerCallback = new IMediaPlayerServiceVisualizerCallback.Stub() {
                    @Override
                    public void onVisualizerCaptured(byte[] fft,
                            byte[] waveform, int samplingrate)
                            throws RemoteException {
                        // Only hands the data to the view; drawing is done through message 104 on
                        // the handler.
                        visualizerView.setCaptureData(fft, waveform, samplingrate);
                    }
                };
                serviceHolder.getService().registerVisualizerCallback(visualizerCallback, false,
                        true, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    final void unbindVisualizerCallback() {
        if (serviceHolder != null && visualizerCallback != null) {
            try {
                serviceHolder.getService().unregisterVisualizerCallback(visualizerCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                visualizerCallback = null;
            }
        }
    }

    static class VisualizerMessageCallback implements Handler.Callback {
        final EqualizerActivity activity;

        VisualizerMessageCallback(EqualizerActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public boolean handleMessage(Message message) {
            // Codes 101, 102 and 103 all register the callback if needed and refresh without
            // re-reading values. 104 calls the visualizer view's update().
            if (message.what == 104) {
                this.activity.visualizerView.update();
            } else {
                if (message.what == 101) {
                    this.activity.bindVisualizerCallback();
                    this.activity.refreshUi(false);
                } else {
                    if(message.what == 102) {
                        this.activity.bindVisualizerCallback();
                        this.activity.refreshUi(false);
                    } else {
                        if(message.what == 103) {
                            this.activity.bindVisualizerCallback();
                            this.activity.refreshUi(false);
                        }
                    }
                }
            }
            // Returning false also lets the Handler's own handleMessage run, which does nothing on
            // a plain Handler.
            return false;
        }
    }

    /**
     * Keeps the activity's serviceHolder in step with the binding: set on connect, released and
     * nulled on disconnect.
     */
    static class PlayerServiceConnection implements ServiceConnection {
        final EqualizerActivity activity;

        PlayerServiceConnection(EqualizerActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtil.debug(EqualizerActivity.logTag, "onServiceConnected");
            // Must be set before the next two calls, which both return early while serviceHolder
            // is null.
            this.activity.serviceHolder = new ServiceHolder(binder);
            this.activity.bindVisualizerCallback();
            // init true copies the service's current values into the views once the spinner and
            // bands are built.
            this.activity.refreshUi(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.debug(EqualizerActivity.logTag, "onServiceDisconnected");
            // After release the field is nulled, so UI methods and listeners that read it do
            // nothing until the next connection.
            if (this.activity.serviceHolder != null) {
                this.activity.unbindVisualizerCallback();
                this.activity.serviceHolder.release();
                this.activity.serviceHolder = null;
            }
        }
    }

    /**
     * Base of the arc listeners: keeps the arc's last progress in progress for the subclasses.
     */
    static class MyOnSeekArcChangeListener implements SeekArc.OnSeekArcChangeListener {
        final EqualizerActivity activity;
        int progress;

        MyOnSeekArcChangeListener(EqualizerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekArc seekArc, int value, boolean fromUser) {
            progress = value;
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
        }
    }

    static class VirtualizerArcListener extends MyOnSeekArcChangeListener {
        VirtualizerArcListener(EqualizerActivity activity) {
            super(activity);
        }

        /**
         * Updates the label on every step of a drag; the service gets the strength only when the
         * drag ends.
         */
        @Override
        public void onProgressChanged(SeekArc seekArc, int value, boolean fromUser) {
            super.onProgressChanged(seekArc, value, fromUser);
            TextView textVirtualizer = ((TextView) this.activity.findViewById(R.id.textVirtualizer));
            try {
                textVirtualizer.setText(Integer.toString(this.progress));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            int progress = this.progress;
            ServiceHolder holder = this.activity.serviceHolder;
            if (holder != null) {
                try {
                    holder.setVirtualizerStrength(progress);
                    // Reads the strength back from the service, so the arc and label show the
                    // value the service actually holds.
                    this.activity.updateVirtualizerUi();
                    // Saves to slot 0, as commitEffect(0) does after each change.
                    holder.saveEffects(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class BassBoostArcListener extends MyOnSeekArcChangeListener {
        BassBoostArcListener(EqualizerActivity activity) {
            super(activity);
        }

        @Override
        public void onProgressChanged(SeekArc seekArc, int value, boolean fromUser) {
            // Updates the label on every step of a drag; the service gets the strength only when
            // the drag ends.
            super.onProgressChanged(seekArc, value, fromUser);
            TextView textBassBoost = ((TextView) this.activity.findViewById(R.id.textBassBoost));
            try {
                textBassBoost.setText(Integer.toString(this.progress));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            int progress = this.progress;
            ServiceHolder holder = this.activity.serviceHolder;
            if (holder != null) {
                try {
                    holder.setBassBoostStrength(progress);
                    // Reads the strength back from the service before saving to slot 0.
                    this.activity.updateBassBoostUi();
                    holder.saveEffects(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reverses updateBandsUi's mapping: level = progress - |min|. Example: with min -1500,
     * progress 1200 gives level -300 and the label "-3dB". The band index comes from the SeekBar's
     * tag.
     */
    static class BandSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final EqualizerActivity activity;
        final ServiceHolder holder;

        BandSeekBarListener(EqualizerActivity activity, ServiceHolder holder) {
            super();
            this.activity = activity;
            this.holder = holder;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                int min = this.holder.getBandLevelRange()[0];
                int index = (Integer) seekBar.getTag();
                // Reads getProgress() instead of the progress argument, so this also runs when
                // updateBandsUi sets the progress from code.
                short level = ((short) (seekBar.getProgress() - Math.abs(min)));
                ((TextView) this.activity.seekBarViews.get(index).findViewById(R.id.textFreq)).setText(String.valueOf(level / 100) + "dB");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                int min = this.holder.getBandLevelRange()[0];
                int max = this.holder.getBandLevelRange()[1];
                int index = (Integer) seekBar.getTag();
                short level = ((short) (seekBar.getProgress() - Math.abs(min)));
                ((TextView) this.activity.seekBarViews.get(index).findViewById(R.id.textFreq)).setText(String.valueOf(level / 100) + "dB");
                // Sends the level to the service only when the drag ends, then saves it to slot 0.
                this.holder.setBandLevel(index, level);
                this.holder.saveEffects(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when the try failed. It shows customize, which the spinner listener
            // ignores, so no preset overwrites the band just set.
            this.activity.equalizerSpinner.setSelection(0);
        }
    }
}
