/*
 * Robolectric tests for the static helpers. They cover language-to-locale mapping and
 * right-to-left checks, scanning, deleting and naming files, reading BuildConfig by reflection,
 * and telling devices apart from Build strings. The @After hook puts Locale.US back, so every test
 * starts from the same default.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.quadevia.tabridge.utils.TaFile;
import com.quadevia.tabridge.utils.TaLang;
import com.quadevia.tabridge.utils.TaReflection;
import com.quadevia.tabridge.utils.TaUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void languagesMapToLocalesAndRightToLeftDoesNotDependOnTheDefault() {
        // A numeric string, an upper-case region tag and a language name are all accepted.
        assertEquals(Locale.ITALY, TaLang.getLanguage("1"));
        assertEquals(new Locale("pt", "BR"), TaLang.getLanguage("PT-BR"));
        assertEquals("es", TaLang.getLanguage("spanish").getLanguage());
        // An unknown value falls back to the default locale. That default is US here through
        // @After, and setting it to UK turns the result into en-GB.
        assertEquals(new Locale("en", "US"), TaLang.getLanguage("xx"));
        Locale.setDefault(Locale.UK);
        assertEquals(new Locale("en", "GB"), TaLang.getLanguage("xx"));

        // With English as default, "ar" reads as right-to-left. With Arabic as default, "de" still
        // reads as left-to-right.
        Locale.setDefault(Locale.ENGLISH);
        assertTrue(TaLang.isRTL("ar"));
        assertFalse(TaLang.isRTL("it"));
        Locale.setDefault(new Locale("ar"));
        assertTrue(TaLang.isRTL("14"));
        assertFalse(TaLang.isRTL("de"));

        // changeLang must update both the JVM default and the application's resource
        // configuration.
        TaLang.changeLang(RuntimeEnvironment.getApplication(), "german");
        assertEquals(Locale.GERMANY, Locale.getDefault());
        assertEquals(Locale.GERMANY, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void filesAreFoundEmptiedAndNamed() throws Exception {
        File root = folder.newFolder("root");
        // The tree holds two files under nested and top-level folders, and exactly two entries are
        // expected.
        assertTrue(new File(root, "a/b").mkdirs());
        assertTrue(new File(root, "a/b/c.txt").createNewFile());
        assertTrue(new File(root, "d.txt").createNewFile());
        List<File> found = new ArrayList<>();
        TaFile.scanFolder(root, found);
        assertEquals(2, found.size());

        // deleteFolder also takes the path of a plain file.
        assertTrue(TaFile.deleteFolder(new File(root, "d.txt").getPath()));
        assertFalse(TaFile.exists(new File(root, "d.txt").getPath()));
        // clearFolder empties the folder but keeps it, so root remains a directory with no
        // entries.
        assertTrue(TaFile.clearFolder(root.getPath()));
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);

        // Only a dot in the last path segment counts. "a.tar.gz" gives "gz", a dot only in a
        // folder name gives "", and a trailing dot gives "".
        assertEquals("gz", TaFile.getExtension("dir/a.tar.gz"));
        assertEquals("", TaFile.getExtension("a.b/c"));
        assertEquals("", TaFile.getExtension("file."));
    }

    @Test
    public void buildConfigIsReadByNameAndMissingFieldsAreEmpty() {
        // Fields are read from the test BuildConfig by name. A field it lacks, such as
        // appVersionCode, comes back as "".
        Bundle build = TaReflection.getBuildConfigProps();
        assertEquals("TEST", build.getString("pSetup"));
        assertEquals("1.0", build.getString("appVersionName"));
        assertEquals("", build.getString("appVersionCode"));
        Bundle optional = TaReflection.getOptionalConfigProps();
        assertEquals("testapp", optional.getString("androidUrlSchema"));
        assertTrue(optional.getBoolean("debugMode"));
        // An unknown class name falls back to a plain ReactRootView.
        assertEquals(ReactRootView.class, TaReflection.initRootView("no.such.RootView", RuntimeEnvironment.getApplication()).getClass());
    }

    @Test
    public void kindleAndHuaweiAreToldByBuildStrings() {
        // Robolectric's default Build strings are not Kindle, and its default density is 160 dpi.
        assertFalse(TaUtils.isKindle());
        assertEquals(160, TaUtils.getDensityDpi(RuntimeEnvironment.getApplication()));
        // The models "KFTRWI" and "Kindle Fire" count as Kindle, while the plain model "Kindle"
        // does not.
        ShadowBuild.setModel("KFTRWI");
        assertTrue(TaUtils.isKindle());
        ShadowBuild.setModel("Kindle Fire");
        assertTrue(TaUtils.isKindle());
        ShadowBuild.setModel("Kindle");
        assertFalse(TaUtils.isKindle());
        // The manufacturer Amazon is enough even with the model "Kindle".
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(TaUtils.isKindle());
        assertFalse(TaUtils.isHuawei());
        ShadowBuild.setManufacturer("Huawei");
        assertTrue(TaUtils.isHuawei());
    }
}
