/*
 * Each intent starts a background load of its archive into a view model that survives
 * configuration changes as the non-configuration instance. When the load ends, show() fills the
 * rows from the view model's state. The install button turns the loaded snapshot into an
 * InstallRequest for the installer.
 */
package dev.garsato.pi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.Job;

/** The install screen: loads the archive of its intent (off the main thread) and shows its rows. */
public class InstallActivity extends Activity implements IntentHandler {
    public InstallViewModel viewModel;
    public Job loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install);
        // A view model handed back across a configuration change is reused, so a rotation keeps
        // its repository, installer and loaded state.
        viewModel = (InstallViewModel) getLastNonConfigurationInstance();
        if (viewModel == null) {
            viewModel = new InstallViewModel(new Repository(this), new Installer(this), new Formatter(this));
        }
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        new LambdaFunction(0, this).invoke(intent);
    }

    /** Loads the intent's archive (VIEW or INSTALL_PACKAGE data) off the main thread, then shows it. */
    @Override
    public void handle(Intent intent) {
        Uri uri = intent.getData();
        loading = Coroutines.launch(Intrinsics.viewModelScope(viewModel), IoDispatcher.INSTANCE, new InstallTask(viewModel, uri, null, 2), 3);
        // The handler runs on success, failure and cancellation alike, possibly off the main
        // thread, so show() is posted to the UI thread.
        loading.invokeOnCompletion(cause -> {
            runOnUiThread(this::show);
            return Unit.INSTANCE;
        });
        // The listener captures this intent's Uri, and each handle() call replaces it.
        findViewById(R.id.install).setOnClickListener(v -> install(uri));
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return viewModel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view model is cleared only when the activity really finishes; a destroy caused by a
        // configuration change keeps it for the next instance.
        if (isFinishing()) {
            viewModel.clear();
        }
    }

    private void show() {
        Object state = viewModel.appState.getValue();
        // Any other state, such as DEFAULT, leaves the screen unchanged.
        if (state instanceof InstallUiState rows) {
            setText(R.id.previous, rows.previous);
            setText(R.id.target, rows.target);
            ((TextView) findViewById(R.id.size)).setText((String) viewModel.sizeText.getValue());
            findViewById(R.id.install).setEnabled(true);
            ((TextView) findViewById(R.id.error)).setText("");
        } else if (state instanceof ErrorState failed) {
            ((TextView) findViewById(R.id.error)).setText(String.valueOf(failed.error));
            findViewById(R.id.install).setEnabled(false);
        }
    }

    private void setText(int id, AppInfoItem row) {
        ((TextView) findViewById(id)).setText(row == null ? "" : row.label + " " + row.packageName + "\n" + row.name + "\n" + row.sdkText);
    }

    /** A plain APK is installed whole; a bundle with its base entry and the added splits. */
    private void install(Uri uri) {
        ApkArchiveInfo data = viewModel.snapshot.data;
        List<String> names = new ArrayList<>();
        // An empty entryName marks a plain APK, so names stays empty and the whole file is
        // written. For a bundle, the base entry comes first, followed by each added split's entry
        // name.
        if (!data.entryName.isEmpty()) {
            names.add(data.entryName);
            for (Object item : viewModel.addedItems) {
                names.add(((SizeEntry) item).name);
            }
        }
        AppInfoItem target = data.target;
        viewModel.installer.install(new InstallRequest(uri, target.packageName,
                new InstallRequest.Info(String.valueOf(target.label), target.name), names));
        finish();
    }
}
