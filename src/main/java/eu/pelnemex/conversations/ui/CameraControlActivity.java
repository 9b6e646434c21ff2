/*
 * Lets the user edit, save, pick and preview a camera source profile on one screen. onCreate wires
 * the form and fills it from CameraSettings through loadSettings. Save and preview-start go
 * through saveSettings, which turns the form into a CameraProfile, stores it and reloads the form.
 * startPreview builds a WebRTC factory, an EGL context, a ManagedVideoSource and a track drawn
 * into the SurfaceViewRenderer, and stopPreview releases them. Discovery scans on a worker thread,
 * and a generation counter lets stale results be dropped. Between onStart and onStop, a one-second
 * tick and a camera-availability callback keep the status and the USB list current.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.fieldcall.android.R;

import eu.pelnemex.conversations.camera.CameraDiscovery;
import eu.pelnemex.conversations.camera.CameraNetworkPolicy;
import eu.pelnemex.conversations.camera.CameraProfile;
import eu.pelnemex.conversations.camera.CameraProfileStore;
import eu.pelnemex.conversations.camera.CameraRuntime;
import eu.pelnemex.conversations.camera.CameraSettings;
import eu.pelnemex.conversations.camera.CameraUi;
import eu.pelnemex.conversations.camera.ManagedVideoSource;
import eu.pelnemex.conversations.camera.TrustedCallService;
import eu.pelnemex.conversations.ui.widget.FieldScreen;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The preview resources below are created only by startPreview and released only by stopPreview,
 * so those two methods own their whole lifetime.
 */
public class CameraControlActivity extends XmppActivity {
    /**
     * Main-looper handler: the status tick runs on it and the availability callback is delivered
     * on it, so both can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * External Camera2 ids in the same order as the USB spinner, so spinner position i means
     * usbIds.get(i). When the list is empty the spinner shows one placeholder entry with no id,
     * which is why every lookup checks the position against size().
     */
    private final List<String> usbIds = new ArrayList<>();

    /**
     * Refreshes the status and then reposts itself 1000 ms later, so it keeps running once a
     * second until onStop removes it.
     */
    private final Runnable tick =
            new Runnable() {
                @Override
                public void run() {
                    updateStatus();
                    handler.postDelayed(this, 1_000);
                }
            };
    /**
     * Any camera appearing or disappearing rebuilds the USB list, but only while no preview is
     * running. This leaves the spinner alone while a source is open.
     */
    private final CameraManager.AvailabilityCallback cameraAvailability =
            new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(@NonNull final String cameraId) {
                    if (preview == null) refreshUsb();
                }

                @Override
                public void onCameraUnavailable(@NonNull final String cameraId) {
                    if (preview == null) refreshUsb();
                }
            };

    /**
     * Created in onCreate. refreshUsb and updateStatus return early while it is still null.
     */
    private CameraSettings settings;

    private CameraProfileStore cameraStore;
    /**
     * Looked up once in onCreate and reused across previews. init and release are tracked
     * separately by rendererInitialized.
     */
    private SurfaceViewRenderer renderer;
    private EglBase egl;
    private PeerConnectionFactory factory;
    private ManagedVideoSource preview;
    private VideoTrack previewTrack;
    /**
     * True only between renderer.init and renderer.release, so stopPreview releases the renderer
     * exactly once even if startPreview failed partway.
     */
    private boolean rendererInitialized;
    /**
     * The last scan thread started. onStop interrupts it.
     */
    private Thread discoveryWorker;
    /**
     * Incremented when a scan starts and again when it ends. A worker whose captured generation no
     * longer matches is stale, and both its cancel predicate and its UI callbacks check this. It
     * is volatile because the worker thread reads it.
     */
    private volatile int discoveryGeneration;
    /**
     * Guards against a second concurrent scan. The worker reads it through its cancel predicate.
     */
    private volatile boolean discovering;

    /**
     * Nothing to do here: this screen refreshes through the tick, updateStatus and explicit
     * reloads.
     */
    @Override
    protected void refreshUiReal() {}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_control);
        final View frame = findViewById(R.id.camera_content_frame);
        final View content = findViewById(R.id.camera_content);
        frame.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Caps the content width at the FieldScreen.dp value for 752, or at the frame
                    // width if that is smaller. For a 1000 px frame and a cap of 1504 px, the
                    // result is 1000.
                    final int width =
                            Math.min(right - left, FieldScreen.dp(this, 752));
                    // Only changing the width when it differs stops requestLayout from triggering
                    // this listener again in an endless loop.
                    if (width > 0 && content.getLayoutParams().width != width) {
                        content.getLayoutParams().width = width;
                        content.requestLayout();
                    }
                });
        setSupportActionBar(findViewById(R.id.camera_toolbar));
        ActionBarActivity.configureActionBar(getSupportActionBar());
        setTitle(R.string.camera_control_title);
        Activities.setStatusAndNavigationBarColors(this, findViewById(android.R.id.content));
        settings = new CameraSettings(this);
        cameraStore = new CameraProfileStore(this);
        renderer = findViewById(R.id.camera_preview);
        // Fills the form from stored settings before any listener is attached.
        loadSettings();
        findViewById(R.id.camera_saved_list).setOnClickListener(view -> chooseSavedCamera(false));
        findViewById(R.id.camera_saved_delete).setOnClickListener(view -> chooseSavedCamera(true));
        findViewById(R.id.camera_new)
                .setOnClickListener(
                        view -> {
                            // Only clears the text fields and the saved-camera label. Nothing is
                            // stored until Save is pressed.
                            if (cameraEditable()) clearCameraForm();
                        });
        findViewById(R.id.camera_discover).setOnClickListener(view -> discoverCameras());
        spinner(R.id.camera_source)
                .setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(
                                    final AdapterView<?> parent, final View view, final int position, final long id) {
                                updateFields();
                            }

                            @Override
                            public void onNothingSelected(final AdapterView<?> parent) {}
                        });
        findViewById(R.id.camera_save)
                .setOnClickListener(
                        view -> {
                            // A toast is shown only when saveSettings succeeded. Failures already
                            // showed their own message.
                            if (saveSettings()) message(R.string.camera_saved);
                        });
        findViewById(R.id.camera_preview_start)
                .setOnClickListener(
                        view -> {
                            // Saves first, so the preview uses exactly what the form shows. A
                            // failed save aborts the preview.
                            if (!saveSettings()) return;
                            if (settings.profile().requiresCameraPermission()
                                    && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                                            != PackageManager.PERMISSION_GRANTED) {
                                // Request code 701 must match the check in
                                // onRequestPermissionsResult, which starts the preview once
                                // permission is granted.
                                requestPermissions(new String[] {Manifest.permission.CAMERA}, 701);
                            } else {
                                startPreview();
                            }
                        });
        findViewById(R.id.camera_preview_stop).setOnClickListener(view -> stopPreview());
        findViewById(R.id.camera_open_wifi)
                .setOnClickListener(
                        view -> startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)));
        // Sets the initial visibility of the source-specific fields for whatever source
        // loadSettings selected.
        updateFields();
    }

    /**
     * Refuses changes while TrustedCallService is armed or a call is running. Otherwise it stops
     * this screen's own preview before asking CameraRuntime.isInUse, so a side effect of calling
     * it is that any running preview ends, even when it then returns false for a busy camera.
     */
    private boolean cameraEditable() {
        if (TrustedCallService.isArmed() || callRunning()) {
            message(R.string.trusted_disable_first);
            return false;
        }
        stopPreview();
        if (CameraRuntime.isInUse()) {
            message(R.string.camera_busy);
            return false;
        }
        return true;
    }

    private void clearCameraForm() {
        // Only the text fields are cleared. The source, toggles and spinners keep their current
        // values, which then become part of the new profile.
        edit(R.id.camera_profile_name).setText("");
        edit(R.id.camera_endpoint).setText("");
        edit(R.id.camera_lookcam_id).setText("");
        edit(R.id.camera_username).setText("");
        edit(R.id.camera_password).setText("");
        ((TextView) findViewById(R.id.camera_saved_current)).setText(R.string.camera_new_unsaved);
    }

    /**
     * Shows the saved profiles either for activation or, when delete is true, for deletion, and
     * checks editability again at each step because state can change while a dialog is open.
     */
    private void chooseSavedCamera(final boolean delete) {
        if (!cameraEditable()) return;
        final List<CameraProfileStore.Saved> savedCameras = cameraStore.list();
        if (savedCameras.isEmpty()) {
            message(R.string.camera_saved_empty);
            return;
        }
        // Each label is the name plus the source's entry in R.array.camera_source_names, indexed
        // by ordinal, so that array needs one entry per Source in ordinal order.
        final String[] labels =
                savedCameras.stream()
                        .map(
                                c ->
                                        c.name()
                                                + " · "
                                                + getResources()
                                                        .getStringArray(R.array.camera_source_names)[
                                                        c.profile().source().ordinal()])
                        .toArray(String[]::new);
        new MaterialAlertDialogBuilder(this)
                .setTitle(delete ? R.string.camera_saved_delete : R.string.camera_saved_list)
                .setItems(
                        labels,
                        (dialog, which) -> {
                            // which indexes savedCameras directly because the labels were built
                            // from it in the same order.
                            final CameraProfileStore.Saved selected = savedCameras.get(which);
                            if (delete) {
                                // The active profile cannot be deleted. Another one has to be
                                // activated first.
                                if (selected.id().equals(cameraStore.activeId())) {
                                    message(R.string.camera_delete_active);
                                    return;
                                }
                                new MaterialAlertDialogBuilder(this)
                                        .setTitle(R.string.camera_saved_delete)
                                        .setMessage(selected.name())
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(
                                                android.R.string.ok,
                                                (confirm, value) -> {
                                                    // Rechecked because a call or camera use may have
                                                    // started while the confirmation was open.
                                                    if (!cameraEditable()) return;
                                                    cameraStore.delete(selected.id());
                                                    // Reloads so the form and the saved-camera label
                                                    // reflect the shortened list.
                                                    loadSettings();
                                                })
                                        .show();
                                return;
                            }
                            if (!cameraEditable()) return;
                            // Makes the chosen profile the active one, and loadSettings then fills
                            // the form from it. updateFields follows because the source may have
                            // changed.
                            cameraStore.activate(selected.id());
                            loadSettings();
                            updateFields();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void discoverCameras() {
        // A second tap while scanning, or a refusal from cameraEditable, does nothing.
        if (discovering || !cameraEditable()) return;
        discovering = true;
        // This run's generation is captured. The cancel predicate given to scan stays true only
        // while this run is still current and discovery is on.
        final int generation = ++discoveryGeneration;
        findViewById(R.id.camera_discover).setEnabled(false);
        ((TextView) findViewById(R.id.camera_discovery_status))
                .setText(R.string.camera_discovery_running);
        discoveryWorker =
                new Thread(
                        () -> {
                            try {
                                final List<CameraDiscovery.Found> results =
                                        CameraDiscovery.scan(
                                                getApplicationContext(), () -> discovering && generation == discoveryGeneration);
                                // Results are handed to the UI thread and ignored there if this
                                // run went stale or the activity is finishing or destroyed.
                                runOnUiThread(
                                        () -> {
                                            if (!discovering
                                                    || generation != discoveryGeneration
                                                    || isFinishing()
                                                    || isDestroyed()) {
                                                return;
                                            }
                                            // Re-enables the button and advances the generation,
                                            // which also makes any later callback from this run
                                            // stale.
                                            finishDiscovery();
                                            ((TextView) findViewById(R.id.camera_discovery_status))
                                                    .setText(
                                                            results.isEmpty()
                                                                    ? R.string.camera_discovery_empty
                                                                    : R.string.camera_discovery_select);
                                            if (results.isEmpty()) return;
                                            final String[] labels =
                                                    results.stream()
                                                            .map(
                                                                    cameraResult ->
                                                                            cameraResult.source()
                                                                                    + " · "
                                                                                    + cameraResult.deviceId()
                                                                                    + " · "
                                                                                    + cameraResult.address())
                                                            .toArray(String[]::new);
                                            new MaterialAlertDialogBuilder(this)
                                                    .setTitle(R.string.camera_discovery_select)
                                                    .setItems(
                                                            labels,
                                                            (dialog, which) -> {
                                                                if (!cameraEditable()) return;
                                                                final CameraDiscovery.Found selected =
                                                                        results.get(which);
                                                                // Argument order follows saveSettings: source,
                                                                // endpoint, identifier, height, fps, rotation,
                                                                // cellular. With an empty endpoint, 720, 25 fps,
                                                                // rotation 0 and cellular on, this profile is only
                                                                // used to look for a saved match and to resolve
                                                                // network policy.
                                                                final CameraProfile discovered =
                                                                        new CameraProfile(
                                                                                selected.source(),
                                                                                "",
                                                                                selected.deviceId(),
                                                                                720,
                                                                                25,
                                                                                0,
                                                                                true);
                                                                final CameraProfileStore.Saved match =
                                                                        cameraStore.forProfile(discovered);
                                                                // A known camera is activated as saved. An unknown
                                                                // one is prefilled into a cleared form and only
                                                                // stored once the user saves.
                                                                if (match != null) {
                                                                    cameraStore.activate(match.id());
                                                                    loadSettings();
                                                                } else {
                                                                    clearCameraForm();
                                                                    // Position equals Source ordinal, matching how
                                                                    // saveSettings maps the position back through
                                                                    // Source.values().
                                                                    spinner(R.id.camera_source)
                                                                            .setSelection(selected.source().ordinal());
                                                                    edit(R.id.camera_lookcam_id)
                                                                            .setText(selected.deviceId());
                                                                    edit(R.id.camera_profile_name)
                                                                            .setText(
                                                                                    selected.source() + " " + selected.deviceId());
                                                                    // The cellular switch starts from whatever
                                                                    // CameraNetworkPolicy resolves for the discovered
                                                                    // profile.
                                                                    toggle(R.id.camera_cellular)
                                                                            .setChecked(
                                                                                    CameraNetworkPolicy.resolve(this, discovered)
                                                                                            .cellularInternet());
                                                                    message(R.string.camera_discovery_add);
                                                                }
                                                                // Refreshes field visibility because the source
                                                                // selection may have changed.
                                                                updateFields();
                                                            })
                                                    .setNegativeButton(android.R.string.cancel, null)
                                                    .show();
                                        });
                            } catch (final Exception e) {
                                // Any exception from the scan ends discovery with a failure
                                // status, under the same staleness check as the success path.
                                runOnUiThread(
                                        () -> {
                                            if (!discovering
                                                    || generation != discoveryGeneration
                                                    || isFinishing()
                                                    || isDestroyed()) {
                                                return;
                                            }
                                            finishDiscovery();
                                            ((TextView) findViewById(R.id.camera_discovery_status))
                                                    .setText(R.string.camera_discovery_failed);
                                        });
                            }
                        },
                        "camera-discovery");
        discoveryWorker.start();
    }

    /**
     * Also called from onStop, where advancing the generation makes an in-flight scan's cancel
     * predicate false and drops its posted results.
     */
    private void finishDiscovery() {
        discovering = false;
        discoveryGeneration++;
        findViewById(R.id.camera_discover).setEnabled(true);
    }

    private Spinner spinner(final int resource) {
        return findViewById(resource);
    }

    private EditText edit(final int resource) {
        return findViewById(resource);
    }

    private SwitchCompat toggle(final int resource) {
        return findViewById(resource);
    }

    /**
     * All user feedback on this screen goes through long toasts.
     */
    private void message(final int resource) {
        Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the stored profile and credentials into every form control, and then rebuilds the USB
     * list.
     */
    private void loadSettings() {
        CameraProfile profile;
        try {
            profile = settings.profile();
        } catch (final IllegalArgumentException e) {
            // An unreadable stored profile falls back to the defaults with a warning, so the form
            // still opens.
            profile = CameraProfile.defaults();
            message(R.string.camera_bad_profile);
        }
        // A saved entry matching the profile provides the name and the 'selected' label. Without
        // one, the form is shown as new.
        final CameraProfileStore.Saved active = cameraStore.forProfile(profile);
        edit(R.id.camera_profile_name).setText(active == null ? "" : active.name());
        ((TextView) findViewById(R.id.camera_saved_current))
                .setText(
                        active == null
                                ? getString(R.string.camera_new)
                                : getString(R.string.camera_saved_selected, active.name()));
        spinner(R.id.camera_source).setSelection(profile.source().ordinal());
        edit(R.id.camera_endpoint).setText(profile.endpoint());
        // The id field is filled only for LOOKCAM and FTYCAM. A USB id is restored through the USB
        // spinner in refreshUsb instead.
        edit(R.id.camera_lookcam_id)
                .setText(
                        profile.source() == CameraProfile.Source.LOOKCAM
                                        || profile.source() == CameraProfile.Source.FTYCAM
                                ? profile.cameraId()
                                : "");
        edit(R.id.camera_username).setText(settings.username());
        try {
            edit(R.id.camera_password).setText(settings.password());
        } catch (final GeneralSecurityException e) {
            // A credential read failure leaves the password field as it was and only warns.
            message(R.string.camera_credential_error);
        }
        toggle(R.id.camera_cellular).setChecked(profile.cellularInternet());
        toggle(R.id.camera_auto_minimize).setChecked(settings.autoMinimize());
        // These mappings mirror saveSettings. Quality is 720 to position 0 and anything else to 1.
        // fps is 15 to 0, 25 to 1, and anything else to 2. Rotation is divided by 90, so 270 gives
        // position 3.
        spinner(R.id.camera_quality).setSelection(profile.height() == 720 ? 0 : 1);
        spinner(R.id.camera_fps)
                .setSelection(profile.fps() == 15 ? 0 : profile.fps() == 25 ? 1 : 2);
        spinner(R.id.camera_rotation).setSelection(profile.rotation() / 90);
        // Runs last, after the profile is stored, so refreshUsb can fall back to the profile's
        // cameraId.
        refreshUsb();
    }

    /**
     * Rebuilds the USB spinner while keeping the selected camera id. For example, with list [5, 7]
     * and index 1 selected, the kept id is "7". If the rebuild gives [7], index 0 is selected.
     */
    private void refreshUsb() {
        if (isFinishing() || settings == null) return;
        final int selectedPosition = spinner(R.id.camera_usb_device).getSelectedItemPosition();
        String previousId =
                selectedPosition >= 0 && selectedPosition < usbIds.size()
                        ? usbIds.get(selectedPosition)
                        : "";
        // With no valid selection, such as the placeholder entry or a first load, the stored
        // profile's cameraId is preselected instead. An unreadable profile leaves the id empty.
        if (previousId.isEmpty()) {
            try {
                previousId = settings.profile().cameraId();
            } catch (final IllegalArgumentException ignored) {
            }
        }
        // Any failure while listing cameras is swallowed. The list may end up empty and then shows
        // the placeholder.
        usbIds.clear();
        try {
            final CameraManager manager = getSystemService(CameraManager.class);
            for (final String id : manager.getCameraIdList()) {
                if (ManagedVideoSource.isExternal(this, id)) usbIds.add(id);
            }
        } catch (final Exception ignored) {
        }
        final List<String> displayedDevices = new ArrayList<>();
        for (final String id : usbIds) displayedDevices.add("USB Camera2 · " + id);
        if (displayedDevices.isEmpty()) displayedDevices.add(getString(R.string.camera_usb_none));
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        this, android.R.layout.simple_spinner_item, displayedDevices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner(R.id.camera_usb_device).setAdapter(adapter);
        // An id that is no longer present leaves the adapter's default selection.
        if (usbIds.contains(previousId)) {
            spinner(R.id.camera_usb_device).setSelection(usbIds.indexOf(previousId));
        }
        // The info line compares how many USB devices exist with how many of them are usable
        // external cameras. A missing UsbManager counts as 0 devices.
        final UsbManager usb = getSystemService(UsbManager.class);
        ((TextView) findViewById(R.id.camera_usb_info))
                .setText(
                        getString(
                                R.string.camera_usb_found,
                                usb == null ? 0 : usb.getDeviceList().size(),
                                usbIds.size()));
    }

    private boolean callRunning() {
        // False until the backend service is connected.
        return xmppConnectionService != null
                && xmppConnectionService.getOngoingRtpConnection() != null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Callbacks arrive on the main-thread handler.
        getSystemService(CameraManager.class)
                .registerAvailabilityCallback(cameraAvailability, handler);
        // The first tick runs right away and then repeats every second.
        handler.post(tick);
    }

    /**
     * Returns true only when the form was turned into a profile and stored. Both the Save button
     * and preview-start depend on this result.
     */
    private boolean saveSettings() {
        if (CameraRuntime.isInUse() || callRunning()) {
            message(R.string.camera_busy);
            return false;
        }
        try {
            // Spinner positions index the enums and tables directly: source by ordinal, fps
            // through {15, 25, 30}, quality 0 as 720 and anything else as 480, and rotation as
            // position times 90. For example, fps position 1 and rotation 2 give 25 fps and 180.
            final CameraProfile.Source source =
                    CameraProfile.Source.values()[spinner(R.id.camera_source).getSelectedItemPosition()];
            final int usbPosition = spinner(R.id.camera_usb_device).getSelectedItemPosition();
            // The identifier depends on the source. USB uses the selected camera id, or "" on the
            // placeholder. LOOKCAM and FTYCAM use the typed id. Every other source uses "".
            final String identifier =
                    source == CameraProfile.Source.USB_CAMERA2
                            ? usbPosition >= 0 && usbPosition < usbIds.size()
                                    ? usbIds.get(usbPosition)
                                    : ""
                            : source == CameraProfile.Source.LOOKCAM
                                            || source == CameraProfile.Source.FTYCAM
                                    ? edit(R.id.camera_lookcam_id).getText().toString()
                                    : "";
            final CameraProfile profile =
                    new CameraProfile(
                            source,
                            edit(R.id.camera_endpoint).getText().toString(),
                            identifier,
                            spinner(R.id.camera_quality).getSelectedItemPosition() == 0 ? 720 : 480,
                            new int[] {15, 25, 30}[spinner(R.id.camera_fps).getSelectedItemPosition()],
                            spinner(R.id.camera_rotation).getSelectedItemPosition() * 90,
                            toggle(R.id.camera_cellular).isChecked());
            String profileName = edit(R.id.camera_profile_name).getText().toString();
            final CameraProfileStore.Saved activeSaved =
                    cameraStore.find(cameraStore.activeId());
            // a changed camera keeping the active profile's name is saved as a new, unnamed one
            if (activeSaved != null
                    && profileName.equals(activeSaved.name())
                    && !CameraProfileStore.identity(activeSaved.profile())
                            .equals(CameraProfileStore.identity(profile)))
                profileName = "";
            settings.save(
                    profile,
                    edit(R.id.camera_username).getText().toString(),
                    edit(R.id.camera_password).getText().toString(),
                    toggle(R.id.camera_auto_minimize).isChecked(),
                    profileName);
            // Reloads so the form and the label show what was actually stored.
            loadSettings();
            return true;
        } catch (final GeneralSecurityException e) {
            // Each failure maps to its own message, and the method falls through to return false,
            // so callers stop.
            message(R.string.camera_credential_error);
        } catch (final IllegalArgumentException e) {
            message(R.string.camera_bad_profile);
        } catch (final IllegalStateException e) {
            message(R.string.camera_busy);
        }
        return false;
    }

    /**
     * Resources are built in dependency order: WebRTC init, EGL, factory, source, renderer, track,
     * sink, then start.
     */
    private void startPreview() {
        if (preview != null || callRunning() || CameraRuntime.isInUse()) {
            message(R.string.camera_busy);
            return;
        }
        try {
            // The field-trial string is passed on exactly as written.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(this)
                            .setFieldTrials("WebRTC-BindUsingInterfaceName/Enabled/")
                            .createInitializationOptions());
            egl = EglBase.create();
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            preview =
                    new ManagedVideoSource(
                            this, CameraNetworkPolicy.resolve(this, settings.profile()));
            preview.initialize(factory, egl.getEglBaseContext());
            renderer.init(egl.getEglBaseContext(), null);
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            // Set right after init, so cleanup after a later failure still releases the renderer.
            rendererInitialized = true;
            // The preview is mirrored when the source reports a front camera.
            renderer.setMirror(preview.isFront());
            previewTrack = factory.createVideoTrack("camera-preview", preview.source());
            previewTrack.addSink(renderer);
            renderer.setVisibility(View.VISIBLE);
            preview.start();
            // The screen stays on only while a preview runs, and stopPreview clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final RuntimeException | UnsatisfiedLinkError e) {
            // Native load errors and runtime failures unwind whatever was created, because
            // stopPreview checks each resource before releasing it.
            stopPreview();
            message(R.string.camera_error);
        }
        updateStatus();
    }

    /**
     * Tears down in roughly reverse order: the track loses its sink and is disposed before the
     * renderer, source and factory are released, and EGL goes last since the others used its
     * context. Each step runs only if its resource exists, so repeated calls do nothing extra.
     */
    private void stopPreview() {
        if (previewTrack != null) {
            previewTrack.removeSink(renderer);
            previewTrack.dispose();
            previewTrack = null;
        }
        if (rendererInitialized) {
            renderer.release();
            rendererInitialized = false;
        }
        if (preview != null) {
            preview.close();
            preview = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (egl != null) {
            egl.release();
            egl = null;
        }
        if (renderer != null) renderer.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateStatus();
    }

    /**
     * Chooses field visibility from the raw spinner position. For position 4, the network and
     * P2P-id fields are shown and the endpoint and USB fields are hidden. Position 3 shows only
     * the USB fields. Position 5 also swaps the hint and the id prompt.
     */
    private void updateFields() {
        final int position = spinner(R.id.camera_source).getSelectedItemPosition();
        findViewById(R.id.camera_network_fields)
                .setVisibility(
                        position == 1 || position == 2 || position == 4 || position == 5
                                ? View.VISIBLE
                                : View.GONE);
        findViewById(R.id.camera_usb_fields)
                .setVisibility(position == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.camera_lookcam_fields)
                .setVisibility(
                        position == 4 || position == 5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.camera_endpoint_fields)
                .setVisibility(position == 4 || position == 5 ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.camera_p2p_hint))
                .setText(
                        position == 5
                                ? R.string.camera_ftycam_hint
                                : R.string.camera_lookcam_hint);
        edit(R.id.camera_lookcam_id)
                .setHint(
                        position == 5 ? R.string.camera_ftycam_id : R.string.camera_lookcam_id);
    }

    /**
     * Called every second by the tick and after preview and backend changes.
     */
    private void updateStatus() {
        if (settings == null) return;
        // While the camera runtime is busy or a call is running, every input, Save, preview-start
        // and Wi-Fi settings are disabled. The saved-list, new and discover buttons are not in
        // this list and rely on cameraEditable instead.
        final boolean busy = CameraRuntime.isInUse() || callRunning();
        for (final int id :
                new int[] {
                    R.id.camera_source,
                    R.id.camera_endpoint,
                    R.id.camera_lookcam_id,
                    R.id.camera_username,
                    R.id.camera_password,
                    R.id.camera_cellular,
                    R.id.camera_quality,
                    R.id.camera_fps,
                    R.id.camera_rotation,
                    R.id.camera_auto_minimize,
                    R.id.camera_usb_device,
                    R.id.camera_save,
                    R.id.camera_preview_start,
                    R.id.camera_open_wifi
                }) findViewById(id).setEnabled(!busy);
        // The stop button is visible only while this screen holds a preview.
        findViewById(R.id.camera_preview_stop)
                .setVisibility(preview == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.camera_status))
                .setText(CameraUi.statusText(CameraRuntime.snapshot().state()));
    }

    /**
     * Ends discovery first so results from the interrupted worker are dropped. It then stops the
     * tick, the availability callback and the preview, which started in onStart or later.
     */
    @Override
    public void onStop() {
        finishDiscovery();
        if (discoveryWorker != null) discoveryWorker.interrupt();
        handler.removeCallbacks(tick);
        getSystemService(CameraManager.class)
                .unregisterAvailabilityCallback(cameraAvailability);
        stopPreview();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 701 is handled. A grant starts the preview, while a denial or an empty
        // result array shows a message.
        if (requestCode == 701 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPreview();
        } else if (requestCode == 701) {
            message(R.string.no_camera_permission);
        }
    }

    @Override
    protected void onBackendConnected() {
        updateStatus();
    }
}
