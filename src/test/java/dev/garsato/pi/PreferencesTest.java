/*
 * Checks three small behaviours under Robolectric, each chosen by a TaskDispatcher kind or a
 * concrete type. Kinds 8 and 9 place the preferences file under the app's files directory and
 * later drop its path from the static FileStorage.activeFiles. ReadyState equals, hashes and
 * prints by its Preference. A LambdaFunction passes an Intent on to its IntentHandler and returns
 * Unit.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesFileIsUnderFilesAndLeavesTheActiveFiles() {
        KoinScope scope = new KoinScope();
        // Kind 8 gets a scope that already holds the application Context, keyed by its Kotlin
        // class rather than its Java class.
        scope.definitions.put(Reflection.kotlinClassOf(Context.class), app);
        File file = (File) new TaskDispatcher(8, scope).invoke();
        assertEquals(new File(app.getFilesDir(), "datastore/user_preferences.pb"), file);

        // activeFiles is static and outlives this test, so it is cleared at the end; kind 9 must
        // remove only the path of the file it is given and leave /other.pb.
        FileStorage.activeFiles.addAll(List.of(file.getAbsolutePath(), "/other.pb"));
        new TaskDispatcher(9, file).invoke();
        assertEquals(Set.of("/other.pb"), FileStorage.activeFiles);
        FileStorage.activeFiles.clear();
    }

    @Test
    public void readyStatesCompareByPreference() {
        ReadyState ready = new ReadyState(new Preference(Map.of("theme", "dark")));
        ReadyState same = new ReadyState(new Preference(Map.of("theme", "dark")));
        assertTrue(ready.equals(same) && ready.hashCode() == same.hashCode());
        assertNotEquals(ready, new ReadyState(new Preference(Map.of("theme", "light"))));
        assertEquals("Ready(preference=Preference(values={theme=dark}))", ready.toString());
        // A null preference must be refused when the state is built.
        assertThrows(NullPointerException.class, () -> new ReadyState(null));
    }

    @Test
    public void intentReachesItsHandler() {
        List<Intent> handled = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        assertSame(kotlin.Unit.INSTANCE, new LambdaFunction(0, (IntentHandler) handled::add).invoke(intent));
        assertEquals(List.of(intent), handled);
    }
}
