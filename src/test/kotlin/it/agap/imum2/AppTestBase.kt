package it.agap.imum2

import android.content.Context
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.agap.imum2.viewmodel.MainViewModel
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Starts MainActivity as Android would and reaches the view model it created. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val context: Context get() = ApplicationProvider.getApplicationContext()

    val dataFile: File
        get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "imum2/imum2_data.json")

    val model: MainViewModel
        get() {
            lateinit var vm: MainViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            return vm
        }

    /**
     * AndroidX keeps the Application of the first view model in a static factory, and Robolectric
     * makes a new one for each test: later view models would post notifications and start
     * activities on a stale Application.
     */
    @Before
    fun forgetEarlierApplication() = ViewModelProvider.AndroidViewModelFactory::class.java
        .getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** A new start: the activity and its view model are gone, the files stay. */
    fun restart() {
        scenario.close()
        start()
    }

    @After
    fun closeActivity() {
        if (::scenario.isInitialized) scenario.close()
    }
}
