/*
 * One coroutine body class serves six jobs, picked by label. Label 0 settles back-stack
 * transitions, 1 runs dex optimization for a package name, and 2 loads a Uri into view-model
 * state. Label 3 starts two session steps, and labels 4 and 5 copy a file, or chosen archive
 * entries, into a PackageInstaller session. invoke builds a fresh copy through create and runs it
 * with Unit. create carries receiver and payload over. For labels 1 to 3 it stores the coroutine
 * scope it is given, while labels 0, 4 and 5 keep this instance's scope field. invokeSuspend casts
 * the three fields to the types its label expects, so the label and the field types must agree.
 */
package dev.garsato.pi;

import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Log;

import dev.garsato.pi.service.InstallService;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class InstallTask extends SuspendLambdaBase implements Function2 {
    /**
     * Chooses which job invoke, create and invokeSuspend run, and is fixed after construction.
     */
    public final int label;
    /**
     * Holds the coroutine scope for labels 1 to 3, assigned by create after construction. For
     * labels 0, 4 and 5 it holds an extra job input set by the five-argument constructor.
     */
    public Object scope;
    public final Object receiver;
    public final Object payload;

    /**
     * Leaves scope null, and create fills it in afterwards for labels 1 to 3.
     */
    public InstallTask(Object receiver, Object payload, Continuation completion, int label) {
        super(2, completion);
        this.label = label;
        this.receiver = receiver;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Every label does the same thing: copy through create, with the scope passed as the
        // second argument, then run the copy from its start with Unit as the resumed value.
        switch (this.label) {
            case 0:
                return ((InstallTask) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((InstallTask) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((InstallTask) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((InstallTask) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((InstallTask) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((InstallTask) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        switch (this.label) {
            case 0:
                // Label 0 ignores obj and passes this.scope, the ValueState, through to the copy.
                return new InstallTask((ValueState) this.scope, (DialogEntryNavigator) this.receiver, (EntryList) this.payload, continuation, 0);
            case 1:
                InstallTask installTask = new InstallTask((InstallService) this.receiver, (String) this.payload, continuation, 1);
                installTask.scope = obj;
                return installTask;
            case 2:
                InstallTask installTask2 = new InstallTask((InstallViewModel) this.receiver, (Uri) this.payload, continuation, 2);
                installTask2.scope = obj;
                return installTask2;
            case 3:
                InstallTask installTask3 = new InstallTask((InstallSession) this.receiver, (InstallRequest) this.payload, continuation, 3);
                installTask3.scope = obj;
                return installTask3;
            case 4:
                // Labels 4 and 5 also ignore obj, because the descriptor travels in scope.
                return new InstallTask((ParcelFileDescriptor) this.scope, (PackageInstaller.Session) this.receiver, (String) this.payload, continuation, 4);
            default:
                return new InstallTask((ParcelFileDescriptor) this.scope, (List) this.receiver, (PackageInstaller.Session) this.payload, continuation, 5);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            Unit unit = Unit.INSTANCE;
            Object payload = this.payload;
            Object receiver = this.receiver;
            switch (this.label) {
                case 0: {
                    // Each branch first rethrows any failure delivered as the resumed value,
                    // before doing any work.
                    ResultSupport.throwOnFailure(result);
                    Iterable entries = (Set) ((ValueState) this.scope).getValue();
                    EntryNavigator navigator = (DialogEntryNavigator) receiver;
                    EntryList pending = (EntryList) payload;
                    for (BackStackEntry entry : (Iterable<BackStackEntry>) entries) {
                        // An entry is marked complete only when it is in neither the current
                        // transitions set nor the pending list.
                        if (!((Set) navigator.getNavigatorState().transitions.flow.getValue()).contains(entry) && !pending.contains(entry)) {
                            navigator.getNavigatorState().markTransitionComplete(entry);
                        }
                    }
                    return unit;
                }
                case 1: {
                    ResultSupport.throwOnFailure(result);
                    InstallService service = (InstallService) receiver;
                    Logger logger = service.logger;
                    LazyValue packageManager = service.packageManager;
                    String packageName = (String) payload;
                    Object outcome;
                    try {
                        PackageManagerDelegate delegate = (PackageManagerDelegate) packageManager.getValue();
                        // Runs before the dexopt call. If it throws, optimization is skipped and
                        // the failure path below returns false.
                        delegate.getService().clearApplicationProfileData(packageName);
                        PackageManagerDelegate delegate1 = (PackageManagerDelegate) packageManager.getValue();
                        // Reads dalvik.vm.usejitprofiles (default false) and pm.dexopt.install
                        // (default "speed-profile") afresh on every run.
                        boolean optimized = delegate1.getService()
                                .performDexOptMode(packageName,
                                SystemProperties.getBoolean("dalvik.vm.usejitprofiles", false),
                                SystemProperties.get("pm.dexopt.install", "speed-profile"), true, true, null);
                        // A false result is only logged by name, not thrown. No stack trace is
                        // logged for it, and false is still returned below.
                        if (!optimized) {
                            String message = "Failed to optimize ".concat(packageName);
                            Log.e(logger.tag, message);
                        }
                        outcome = optimized;
                    } catch (Throwable e) {
                        outcome = ResultSupport.createFailure(e);
                    }
                    // Only throwables reach this branch. They are logged with their stack trace
                    // and then turned into Boolean.FALSE, so callers see false both for a failed
                    // optimization and for an exception.
                    Throwable error = ResultSupport.exceptionOrNull(outcome);
                    if (error != null) {
                        Log.e(logger.tag, BaseUtilsKt.stackTraceString(error));
                    }
                    return outcome instanceof Result.Failure ? Boolean.FALSE : outcome;
                }
                case 2: {
                    ResultSupport.throwOnFailure(result);
                    InstallViewModel viewModel = (InstallViewModel) receiver;
                    MutableState state = viewModel.appState;
                    Uri uri = (Uri) payload;
                    Object outcome;
                    try {
                        // snapshot is assigned before buildUiState runs, so the new state is built
                        // from the new file. If repository.load throws, snapshot keeps its old value
                        // and the state becomes ErrorState.
                        state.setValue(InstallViewModel.buildUiState(viewModel, viewModel.snapshot = viewModel.repository.load(uri)));
                        outcome = unit;
                    } catch (Throwable e) {
                        outcome = ResultSupport.createFailure(e);
                    }
                    // Any throwable from load or buildUiState replaces the state with ErrorState
                    // and is logged. The branch still returns Unit, so the caller never sees the
                    // exception.
                    Throwable error = ResultSupport.exceptionOrNull(outcome);
                    if (error != null) {
                        state.setValue(new ErrorState(error));
                        Log.e(viewModel.logger.tag, BaseUtilsKt.stackTraceString(error));
                    }
                    return unit;
                }
                case 3: {
                    ResultSupport.throwOnFailure(result);
                    CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                    InstallSession session = (InstallSession) receiver;
                    InstallRequest request = (InstallRequest) payload;
                    // Both steps are launched into the same scope and neither waits for the other.
                    // The first Job is dropped and only the second is returned.
                    Coroutines.launch(coroutineScope, null, new SessionStep(session, request, null, 1), 1);
                    return Coroutines.launch(coroutineScope, null, new SessionStep(session, request, null, 2), 1);
                }
                case 4: {
                    ResultSupport.throwOnFailure(result);
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor) this.scope;
                    // The stream owns the descriptor, so closing the stream at the end of the try
                    // also closes the descriptor.
                    ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                    PackageInstaller.Session session = (PackageInstaller.Session) receiver;
                    String name = (String) payload;
                    // Opens the session entry at offset 0, using the descriptor's full size as the
                    // length. Resources close in reverse order: output first, then input.
                    try (input; OutputStream output = session.openWrite(name, 0L, descriptor.getStatSize())) {
                        Streams.copyTo(input, output);
                        // fsync must run while the output stream is still open, before
                        // try-with-resources closes it.
                        session.fsync(output);
                    }
                    return unit;
                }
                default: {
                    ResultSupport.throwOnFailure(result);
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor) this.scope;
                    ZipArchiveBuilder builder = new ZipArchiveBuilder();
                    // Archive settings: Unicode extra fields are honoured and local file headers
                    // are ignored.
                    builder.useUnicodeExtraFields = true;
                    Charset charset = ZipArchiveBuilder.DEFAULT_CHARSET;
                    Charset requested = builder.charsetDefault;
                    // Uses DEFAULT_CHARSET unless it is null, in which case the builder's earlier
                    // charsetDefault is kept. charsetDefault is then overwritten with
                    // DEFAULT_CHARSET either way.
                    builder.charset = charset != null ? charset : requested;
                    builder.charsetDefault = charset;
                    builder.ignoreLocalFileHeader = true;
                    // The archive is read through the descriptor's file channel rather than
                    // through a stream.
                    builder.channel = new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
                    ZipArchive zip = builder.build();
                    List names = (List) receiver;
                    PackageInstaller.Session session = (PackageInstaller.Session) payload;
                    try (zip) {
                        Enumeration enumeration = Collections.enumeration(zip.entries);
                        Iterator iterator = ((OnceSequence) Sequences.asSequence(new EnumerationIterator(enumeration))).iterator();
                        // Write only the requested entries into the session
                        while (iterator.hasNext()) {
                            ZipEntryRecord entry = (ZipEntryRecord) iterator.next();
                            // Entries whose names are not in the list are skipped. Names in the
                            // list that the archive lacks are simply never written.
                            if (!names.contains(entry.getName())) {
                                continue;
                            }
                            try (InputStream input = zip.getInputStream(entry);
                                 OutputStream output = session.openWrite(entry.getName(), 0L, entry.entrySize)) {
                                Streams.copyTo(input, output);
                                session.fsync(output);
                            }
                        }
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw never runs and only tells the compiler that
            // the branch ends. The original throwable propagates unchanged, whether checked or
            // not.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Five-argument form, used where scope carries a job input rather than a coroutine scope.
     */
    public InstallTask(Object scope, Object receiver, Object payload, Continuation completion, int label) {
        super(2, completion);
        this.label = label;
        this.scope = scope;
        this.receiver = receiver;
        this.payload = payload;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
