/*
 * Robolectric tests of coroutine support code: dispatched resumption, delays and cancellation,
 * completion callbacks, handler-posted task results, a frame-clock awaiter, channel-backed flows,
 * a mutation lock, repeating tied to a lifecycle, and a window recomposer that follows the
 * animator duration scale. Most work runs on the unconfined dispatcher, so it executes inline and
 * can be checked right after each call. log collects what delegates and continuations receive, and
 * queued holds runnables from an executor-backed dispatcher so the test decides when they run. The
 * continuation field completes done and reads the mutable context field, which one test swaps to a
 * Job.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.os.*;
import android.provider.Settings;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import java.util.function.Consumer;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.*;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.sync.Mutex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CoroutineMachineryTest {
    private static final CoroutineContext EMPTY = EmptyCoroutineContext.INSTANCE;
    private static final CoroutineDispatcher NOW = Dispatchers.getUnconfined();
    /**
     * This is the marker a suspending call returns when it has not finished; tests compare against
     * it by identity.
     */
    private static final Object SUSPENDED = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(NOW);
    private final List<Object> log = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();

    /**
     * Wraps a lambda as a ResumableTask with a fixed context, so a test sees exactly what each
     * resumption delivers.
     */
    private ResumableTask delegate(CoroutineContext context, Consumer<Object> onResume) {
        return new ResumableTask() {
            public CoroutineContext context() {
                return context;
            }

            public void resumeWith(Object result) {
                onResume.accept(result);
            }
        };
    }

    private DispatchedTask task(CoroutineDispatcher dispatcher, CoroutineContext context) {
        return new DispatchedTask(dispatcher, delegate(context, log::add));
    }

    @Test
    public void resumptionIsDispatchedWhenAskedAndRunInPlaceOtherwise() {
        // An executor-backed dispatcher asks for dispatch, so the resumption is only queued; log
        // stays empty until the test runs the queued runnable.
        BaseUtilsKt.resumeCancellableWith(task(ExecutorsKt.from(queued::add), EMPTY), "later");
        assertTrue(log.isEmpty());
        queued.get(0).run();
        assertEquals(List.of("later"), log);

        // The unconfined dispatcher needs no dispatch, so "now" is logged during the call itself.
        BaseUtilsKt.resumeCancellableWith(task(NOW, EMPTY), "now");
        assertEquals(List.of("later", "now"), log);

        ThreadLocal<String> a = new ThreadLocal<>(), b = new ThreadLocal<>();
        CoroutineContext one = ThreadContextElementKt.asContextElement(a, "x");
        // Thread-local context elements are set while the delegate runs and restored afterwards.
        // The delegates therefore see "x" and "xy", while both locals read null once the calls
        // return.
        BaseUtilsKt.resumeCancellableWith(new DispatchedTask(NOW, delegate(one, r -> log.add(a.get()))), "");
        BaseUtilsKt.resumeCancellableWith(new DispatchedTask(NOW, delegate(one.plus(ThreadContextElementKt.asContextElement(b, "y")),
                r -> log.add(a.get() + b.get()))), "");
        assertEquals(List.of("later", "now", "x", "xy"), log);
        assertNull(a.get());
        assertNull(b.get());
    }

    @Test
    public void nestedResumptionWaitsForTheOuterOne() {
        DispatchedTask inner = task(NOW, EMPTY);
        // A resumption started inside another unconfined resumption waits on the event loop until
        // the outer one returns, which gives start, end, inner.
        BaseUtilsKt.resumeCancellableWith(new DispatchedTask(NOW, delegate(EMPTY, result -> {
            log.add("start");
            BaseUtilsKt.resumeCancellableWith(inner, "inner");
            log.add("end");
        })), "outer");
        assertEquals(List.of("start", "end", "inner"), log);
    }

    @Test
    public void failuresAndCancellationReachTheDelegateAsFailedResults() {
        Exception boom = new Exception();
        BaseUtilsKt.resumeCancellableWith(task(ExecutorsKt.from(queued::add), EMPTY),
                ResultSupport.createFailure(boom));
        queued.get(0).run();
        assertSame(boom, ResultSupport.exceptionOrNull(log.get(0)));

        // A Job that is already cancelled makes the resumption deliver a CancellationException
        // failure instead of "value".
        CompletableJob cancelled = JobKt.Job(null);
        cancelled.cancel((CancellationException) null);
        BaseUtilsKt.resumeCancellableWith(task(NOW, cancelled), "value");
        assertTrue(ResultSupport.exceptionOrNull(log.get(1)) instanceof CancellationException);
    }

    @Test
    public void dispatcherErrorComesWrapped() {
        RuntimeException refused = new RuntimeException();
        // Whatever this dispatcher throws, safeDispatch is expected to rethrow it wrapped in
        // DispatchFailureException, with the original as the cause.
        CoroutineDispatcher failing = new CoroutineDispatcher() {
            public void dispatch(CoroutineContext context, Runnable block) {
                throw refused;
            }
        };
        assertSame(refused, assertThrows(DispatchFailureException.class,
                () -> BaseUtilsKt.safeDispatch(failing, EMPTY, () -> { })).getCause());
    }

    private final CompletableFuture<Object> done = new CompletableFuture<>();
    private CoroutineContext context = EMPTY;
    private final Continuation<Object> continuation = new Continuation<Object>() {
        public CoroutineContext getContext() {
            return context;
        }

        public void resumeWith(Object result) {
            log.add(result);
            done.complete(result);
        }
    };

    @Test
    public void delaysResumeLaterAndAwaitingEndsOnCancel() throws Exception {
        // A zero delay returns Unit at once without suspending. A 50 ms delay suspends and resumes
        // with Unit no earlier than 50 ms later.
        assertEquals(Unit.INSTANCE, BaseUtilsKt.delayFor(0, continuation));
        long start = System.nanoTime();
        assertSame(SUSPENDED, BaseUtilsKt.delayFor(50, continuation));
        assertEquals(Unit.INSTANCE, done.get(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= 50_000_000L);
        CompletableJob job = JobKt.Job(null);
        context = job;
        // awaitCancellation suspends until the Job in the continuation's context is cancelled.
        // Until then, log holds only the Unit from the delay.
        assertSame(SUSPENDED, BaseUtilsKt.awaitCancellation(continuation));
        assertEquals(1, log.size());
        job.cancel((CancellationException) null);
        assertTrue(ResultSupport.exceptionOrNull(log.get(1)) instanceof CancellationException);
    }

    @Test
    public void handledFlagAndCompletionKind() {
        // The handled flag is stored as an int, which reads 1 when the object was built with true.
        assertEquals(1, ExceptionResult.HANDLED.get(new ExceptionResult(null, true)));
        // The Completion is still called when the wrapper receives an Error as its argument.
        new LambdaFunction(2, (Completion) () -> log.add("completed")).invoke(new Error());
        assertEquals(List.of("completed"), log);
    }

    @Test
    public void taskResultOrNullAfterAThrowIsPostedToTheHandler() {
        // Both tasks run inline, but their callbacks are posted to the main looper. The task that
        // throws reports null.
        for (TaskCallable task : new TaskCallable[] {() -> "result", () -> { throw new Exception(); }}) {
            CallbackRunner runner = new CallbackRunner();
            runner.task = task;
            runner.callback = log::add;
            runner.handler = new Handler(Looper.getMainLooper());
            runner.run();
        }
        assertTrue(log.isEmpty());
        // Idling the main looper delivers the posted callbacks in the order they were posted.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("result", null), log);
    }

    @Test
    public void frameClockAwaiterResumesUntilShutdown() {
        FrameRecomposer recomposer = new FrameRecomposer(EMPTY);
        CancellableTask awaiter = new CancellableTask(1, continuation);
        awaiter.initCancellability();
        recomposer.workContinuation = awaiter;
        TaskDispatcher awaiters = new TaskDispatcher(19, recomposer);
        // While the recomposer is not shutting down, invoking resumes the stored awaiter normally.
        awaiters.invoke();
        assertTrue(awaiter.isCompleted() && !awaiter.isCancelled());
        recomposer.state.setValue(RecomposerState.ShuttingDown);
        recomposer.closeCause = new Error();
        // Once the recomposer is shutting down with a close cause, invoking throws a
        // CancellationException whose cause is that close cause.
        assertSame(recomposer.closeCause, assertThrows(CancellationException.class, awaiters::invoke).getCause());
    }

    @Test
    public void suspendedFlowCompletesItsCallerThroughTheFrame() {
        // On an empty rendezvous channel, collection suspends. Closing the channel ends the flow
        // and completes the caller with Unit.
        Channel<Object> channel = ChannelKt.Channel(0, BufferOverflow.SUSPEND, null);
        assertSame(SUSPENDED, SuspendIntrinsics.invokeOwner(FlowKt.consumeAsFlow(channel), continuation));
        channel.close(null);
        assertEquals(List.of(Unit.INSTANCE), log);
    }

    @Test
    public void newestWinsConsumerHandlesBAndCOfABC() {
        // A buffer of 3 lets all three sends complete without suspending.
        Channel<Object> channel = ChannelKt.Channel(3, BufferOverflow.SUSPEND, null);
        for (String item : List.of("A", "B", "C")) channel.send(item, continuation);
        ItemHandler handler = (item, a, b, c) -> log.add(item) ? Unit.INSTANCE : null;
        assertSame(SUSPENDED, new InstallTaskCoroutine(new EventChannel(channel), handler, null, null, null, 0).invoke(scope, continuation));
        channel.close(null);
        // A, the oldest buffered item, is not handled, while B and C are, followed by the caller's
        // completion with Unit.
        assertEquals(List.of("B", "C", Unit.INSTANCE), log);
    }

    /**
     * A minimal suspend lambda: create returns the same object, and invoke runs the body directly
     * with the continuation it is given.
     */
    private static Function1<Object, Object> mutation(Function1<Object, Object> body) {
        class Mutation extends SuspendLambdaBase implements Function1<Object, Object> {
            Mutation() { super(1, null); }
            public Continuation<Object> create(Continuation<Object> c, Object v) { return this; }
            public Object invokeSuspend(Object r) { return r; }
            public Object invoke(Object c) { return body.invoke(c); }
        }
        return new Mutation();
    }

    @Test
    public void newMutationCancelsThePreviousAndRunsUnderTheLock() {
        MutationLock lock = new MutationLock();
        Mutex mutex = ((MutexState) lock.mutex).mutex;
        // The first mutation holds the lock and suspends until it is cancelled.
        Job first = Coroutines.launch(scope, null, new InstallTaskCoroutine(lock, mutation(c -> BaseUtilsKt.awaitCancellation((Continuation<Object>) c)), null), 3);
        // The second mutation cancels the first with "Mutation interrupted" and runs its body
        // while the mutex is held, logging true. Afterwards the mutex is free and no mutator is
        // recorded.
        Coroutines.launch(scope, null, new InstallTaskCoroutine(lock, mutation(c -> log.add(mutex.isLocked())), null), 3);
        assertEquals("Mutation interrupted", first.getCancellationException().getMessage());
        assertEquals(List.of(true), log);
        assertFalse(mutex.isLocked() || lock.currentMutator.get() != null);
    }

    @Test
    public void blockRepeatsBetweenUpAndDownEventsAndEndsOnDestroy() {
        LifecycleHandle lifecycle = new LifecycleHandle(null);
        // The block logs "run" and then stays suspended until it is cancelled.
        Function2<Object, Object, Object> block = (s, c) -> log.add("run") ? BaseUtilsKt.awaitCancellation((Continuation<Object>) c) : null;
        Job whole = Coroutines.launch(scope, null, new InstallTaskCoroutine(lifecycle, LifecycleState.STARTED, scope, block, null, 3), 3);
        // The block starts each time the lifecycle reaches STARTED; ON_STOP cancels the first run,
        // so two ON_START events give two runs. ON_DESTROY then completes the outer job normally
        // rather than cancelling it.
        for (String e : "ON_CREATE ON_START ON_STOP ON_START".split(" ")) lifecycle.handleLifecycleEvent(LifecycleEvent.valueOf(e));
        assertEquals(2, log.size());
        assertFalse(whole.isCompleted());
        lifecycle.handleLifecycleEvent(LifecycleEvent.ON_DESTROY);
        assertTrue(whole.isCompleted() && !whole.isCancelled());
    }

    @Test
    public void windowRecomposerFollowsTheScaleRunsAndDetaches() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f);
        DurationScale scale = new DurationScale();
        // The scale starts at 0, so reading 0.5 afterwards shows that the setting was read at
        // launch.
        scale.scaleState.scale = 0f;
        Ref.ObjectRef<Object> ref = new Ref.ObjectRef<>();
        ref.element = scale;
        FrameRecomposer recomposer = new FrameRecomposer(EMPTY);
        LifecycleHandle lifecycle = new LifecycleHandle(null);
        RecomposerLifecycleObserver observer = new RecomposerLifecycleObserver(e -> log.add(e) ? Unit.INSTANCE : null);
        lifecycle.addObserver(observer);
        Job job = Coroutines.launch(CoroutineScopeKt.CoroutineScope(NOW.plus(new FrameClock())), null,
                new InstallTaskCoroutine(ref, recomposer, () -> lifecycle, observer, new View(RuntimeEnvironment.getApplication()), null), 3);
        assertEquals(0.5f, scale.scaleState.scale, 0f);
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 2f);
        // Notifying the setting's URI makes the running coroutine read the new value of 2.
        resolver.notifyChange(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), null);
        assertEquals(2f, scale.scaleState.scale, 0f);
        assertFalse(job.isCompleted());
        // Closing the recomposer completes the job. The later ON_CREATE no longer reaches the
        // observer's callback, leaving log empty.
        recomposer.close();
        assertTrue(job.isCompleted());
        lifecycle.handleLifecycleEvent(LifecycleEvent.ON_CREATE);
        assertTrue(log.isEmpty());
    }
}
