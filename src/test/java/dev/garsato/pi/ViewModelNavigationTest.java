/*
 * Plain JUnit tests, without Robolectric, of four behaviours. They cover view-model lookup per
 * owner, when a saved-state handle is attached depending on the lifecycle state, and navigator
 * names read from @NavigatorName. They also cover when a back-stack entry refuses its saved-state
 * handle. Owner, Dialogs and Unnamed are local fixtures, and the Owner's store is reachable so
 * tests can read back what was put there.
 */
package dev.garsato.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.LazyKt;
import org.junit.Test;

/** view models per owner, saved-state handles, navigator names. */
public class ViewModelNavigationTest {
    /**
     * A minimal owner with one store of its own, so each new Owner gets separate view models.
     */
    private static final class Owner implements ViewModelOwner {
        final ViewModelStore store = new ViewModelStore();

        @Override
        public ViewModelStore getViewModelStore() {
            return store;
        }
    }

    @NavigatorName("dialog")
    static final class Dialogs {
    }

    @NavigatorName("")
    static final class Unnamed {
    }

    @Test
    public void oneHandlesModelPerOwnerUnderTheDefaultKey() {
        Owner owner = new Owner();
        HandleViewModel model = BaseUtilsKt.getViewModelProvider(owner);
        assertSame(model, BaseUtilsKt.getViewModelProvider(owner));
        // The model must sit in the store under ViewModelProvider's default key prefix followed by
        // HandleViewModel's full class name.
        assertSame(model, owner.store.get("androidx.lifecycle.ViewModelProvider.DefaultKey:dev.garsato.pi.HandleViewModel"));
        assertNotSame(model, BaseUtilsKt.getViewModelProvider(new Owner()));
    }

    private static SavedRegistry attach(LifecycleHandle lifecycle, SavedStateController controller) {
        ViewModel model = new ViewModel();
        model.addCloseable("androidx.lifecycle.savedstate.vm.tag", controller);
        SavedRegistry registry = new SavedRegistry();
        BaseUtilsKt.attachHandleIfNeeded(model, registry, lifecycle);
        return registry;
    }

    private static LifecycleHandle lifecycleAfter(LifecycleEvent event) {
        LifecycleHandle lifecycle = new LifecycleHandle(null);
        if (event != null) {
            lifecycle.handleLifecycleEvent(event);
        }
        return lifecycle;
    }

    @Test
    public void handleIsAttachedNowOrWhenTheLifecycleStarts() {
        SavedStateController controller = new SavedStateController("handle");
        // A lifecycle still in its initial state attaches at once and schedules recreation. The
        // same controller, already attached, does not schedule again. A resumed lifecycle also
        // attaches at once.
        assertTrue(attach(lifecycleAfter(null), controller).recreateScheduled);
        assertTrue(controller.isAttached);
        assertFalse(attach(lifecycleAfter(null), controller).recreateScheduled);
        assertTrue(attach(lifecycleAfter(LifecycleEvent.ON_RESUME), new SavedStateController("handle")).recreateScheduled);

        // After only ON_CREATE, attaching must wait; recreation is scheduled when ON_START
        // arrives.
        LifecycleHandle created = lifecycleAfter(LifecycleEvent.ON_CREATE);
        SavedRegistry registry = attach(created, new SavedStateController("handle"));
        assertFalse(registry.recreateScheduled);
        created.handleLifecycleEvent(LifecycleEvent.ON_START);
        assertTrue(registry.recreateScheduled);
    }

    @Test
    public void navigatorNameComesFromItsAnnotationAndIsCached() {
        assertEquals("dialog", BaseUtilsKt.navigatorNameOf(Dialogs.class));
        assertEquals("dialog", NavigatorNameCache.names.get(Dialogs.class));
        // An empty name and a missing annotation must both throw IllegalArgumentException whose
        // message ends with the class's simple name.
        for (Class<?> type : new Class<?>[] {Unnamed.class, Object.class}) {
            try {
                BaseUtilsKt.navigatorNameOf(type);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("No @Navigator.Name annotation found for " + type.getSimpleName(), e.getMessage());
            }
        }
    }

    @Test
    public void entryHandleIsRefusedBeforeCreationAndAfterDestruction() {
        LifecycleHandle lifecycle = new LifecycleHandle(null);
        NavBackStackEntryImpl entry = new NavBackStackEntryImpl(new Owner(), false, lifecycle, LazyKt.lazy(() -> (ModelFactory) (type, extras) -> new SavedStateViewModel(new Object())));
        TaskDispatcher handle = new TaskDispatcher(13, new NavBackStackEntry(entry));
        // Kind 13 must throw until savedStateAttached is set, then return the same handle on each
        // call. It must throw again once the lifecycle is destroyed.
        assertThrows(IllegalStateException.class, handle::invoke);
        entry.savedStateAttached = true;
        assertSame(handle.invoke(), handle.invoke());
        lifecycle.handleLifecycleEvent(LifecycleEvent.ON_DESTROY);
        assertThrows(IllegalStateException.class, handle::invoke);
    }
}
