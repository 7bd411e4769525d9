package dev.garsato.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.JobKt;
import org.junit.Test;

/** J14: BaseUtils' resumption of a dispatched continuation and its thread-context pair. */
public class CoroutineMachineryTest {
    private final List<Object> log = new ArrayList<>();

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
        List<Runnable> queued = new ArrayList<>();
        CoroutineDispatcher queueing = ExecutorsKt.from(queued::add);
        BaseUtilsKt.resumeCancellableWith(task(queueing, EmptyCoroutineContext.INSTANCE), "later");
        assertTrue(log.isEmpty());
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertEquals(List.of("later"), log);

        BaseUtilsKt.resumeCancellableWith(task(Dispatchers.getUnconfined(), EmptyCoroutineContext.INSTANCE), "now");
        assertEquals(List.of("later", "now"), log);
        assertSame(BaseUtilsKt.NO_THREAD_ELEMENTS, BaseUtilsKt.updateThreadContext(EmptyCoroutineContext.INSTANCE, null));
    }

    @Test
    public void resumptionInsideAnotherIsQueuedUntilThatOneReturns() {
        DispatchedTask inner = task(Dispatchers.getUnconfined(), EmptyCoroutineContext.INSTANCE);
        DispatchedTask outer = new DispatchedTask(Dispatchers.getUnconfined(),
                delegate(EmptyCoroutineContext.INSTANCE, result -> {
                    log.add("outer start");
                    BaseUtilsKt.resumeCancellableWith(inner, "inner");
                    log.add("outer end");
                }));
        BaseUtilsKt.resumeCancellableWith(outer, "outer");
        assertEquals(List.of("outer start", "outer end", "inner"), log);
    }

    @Test
    public void failuresAndCancellationReachTheDelegateAsFailedResults() {
        IllegalStateException boom = new IllegalStateException("boom");
        List<Runnable> queued = new ArrayList<>();
        BaseUtilsKt.resumeCancellableWith(task(ExecutorsKt.from(queued::add), EmptyCoroutineContext.INSTANCE),
                ResultSupport.createFailure(boom));
        queued.get(0).run();
        assertSame(boom, ResultSupport.exceptionOrNull(log.get(0)));

        CompletableJob cancelled = JobKt.Job(null);
        cancelled.cancel((CancellationException) null);
        BaseUtilsKt.resumeCancellableWith(task(Dispatchers.getUnconfined(), cancelled), "value");
        assertTrue(ResultSupport.exceptionOrNull(log.get(1)) instanceof CancellationException);
    }

    @Test
    public void dispatcherAndMachineryErrorsArePassedOn() {
        RuntimeException refused = new RuntimeException("refused");
        CoroutineDispatcher failing = new CoroutineDispatcher() {
            public void dispatch(CoroutineContext context, Runnable block) {
                throw refused;
            }
        };
        try {
            BaseUtilsKt.safeDispatch(failing, EmptyCoroutineContext.INSTANCE, () -> { });
            fail();
        } catch (DispatchFailureException e) {
            assertSame(refused, e.getCause());
            assertTrue(e.getMessage().contains(failing.toString()));
        }

        CoroutineContext handled = CoroutineExceptionHandlerKt.CoroutineExceptionHandler((c, e) -> {
            log.add(e.getCause());
            return kotlin.Unit.INSTANCE;
        });
        BaseUtilsKt.resumeCancellableWith(new DispatchedTask(Dispatchers.getUnconfined(), delegate(handled, r -> {
            throw refused;
        })), "value");
        assertEquals(List.of(refused), log);
    }
}
