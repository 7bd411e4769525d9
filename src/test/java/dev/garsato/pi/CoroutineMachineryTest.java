package dev.garsato.pi;

import static org.junit.Assert.*;

import android.os.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import java.util.function.Consumer;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.JobKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J14. */
@RunWith(RobolectricTestRunner.class)
public class CoroutineMachineryTest {
    private static final CoroutineContext EMPTY = EmptyCoroutineContext.INSTANCE;
    private static final CoroutineDispatcher NOW = Dispatchers.getUnconfined();
    private final List<Object> log = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();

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
        BaseUtilsKt.resumeCancellableWith(task(ExecutorsKt.from(queued::add), EMPTY), "later");
        assertTrue(log.isEmpty());
        queued.get(0).run();
        assertEquals(List.of("later"), log);

        BaseUtilsKt.resumeCancellableWith(task(NOW, EMPTY), "now");
        assertEquals(List.of("later", "now"), log);
    }

    @Test
    public void nestedResumptionWaitsForTheOuterOne() {
        DispatchedTask inner = task(NOW, EMPTY);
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

        CompletableJob cancelled = JobKt.Job(null);
        cancelled.cancel((CancellationException) null);
        BaseUtilsKt.resumeCancellableWith(task(NOW, cancelled), "value");
        assertTrue(ResultSupport.exceptionOrNull(log.get(1)) instanceof CancellationException);
    }

    @Test
    public void dispatcherErrorComesWrapped() {
        RuntimeException refused = new RuntimeException();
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
        Object suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        assertEquals(Unit.INSTANCE, BaseUtilsKt.delayFor(0, continuation));
        long start = System.nanoTime();
        assertSame(suspended, BaseUtilsKt.delayFor(50, continuation));
        assertEquals(Unit.INSTANCE, done.get(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= 50_000_000L);
        CompletableJob job = JobKt.Job(null);
        context = job;
        assertSame(suspended, BaseUtilsKt.awaitCancellation(continuation));
        assertEquals(1, log.size());
        job.cancel((CancellationException) null);
        assertTrue(ResultSupport.exceptionOrNull(log.get(1)) instanceof CancellationException);
    }

    @Test
    public void handledFlagAndCompletionKind() {
        assertEquals(1, ExceptionResult.HANDLED.get(new ExceptionResult(null, true)));
        new LambdaFunction(2, (Completion) () -> log.add("completed")).invoke(new Error());
        assertEquals(List.of("completed"), log);
    }

    @Test
    public void taskResultOrNullAfterAThrowIsPostedToTheHandler() {
        for (TaskCallable task : new TaskCallable[] {() -> "result", () -> { throw new Exception(); }}) {
            CallbackRunner runner = new CallbackRunner();
            runner.task = task;
            runner.callback = log::add;
            runner.handler = new Handler(Looper.getMainLooper());
            runner.run();
        }
        assertTrue(log.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("result", null), log);
    }
}
