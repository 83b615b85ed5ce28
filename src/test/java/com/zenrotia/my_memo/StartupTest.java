package com.zenrotia.my_memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.AppState;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void boot() {
        AppHost.boot();
    }

    @Test
    public void firstStartShowsTheMainFolderWithItsFoldersAndBundledFiles() {
        MainActivity main = AppHost.launch().get();
        DirActivity dir = AppHost.<DirActivity>follow(main).get();

        File root = new File(AppState.audioTarget);
        assertEquals("MY_MEMO", root.getName());
        String screen = StartApp.describe(dir);
        assertTrue(screen, screen.startsWith("title: MY_MEMO\nsubtitle: 6 cartelle - 1 file\n"));
        for (String folder : new String[] {"Documenti", "Foto", "Manuali", "Musica", "Studio", "Video"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
            assertTrue(screen, screen.contains("  " + folder + "  "));
        }
        assertTrue(screen.contains("  Istruzioni My Memo.txt"));
        assertTrue(new File(root, "Istruzioni My Memo.txt").length() > 0);
        assertTrue(new File(root, "Studio/Capitali UE.quiz").length() > 0);
    }
}
