/*
 * Checks the camera-folder cleanup by setting a cleanup folder and an age in days through Cfg,
 * creating files with back-dated modification times, then calling BookThread's cleanup entry with
 * a chosen Calendar and seeing which files remain. A second test calls DirectoryCleanerProc
 * directly on paths it must leave alone.
 */
package mm.elettroserver.biz;

import static mm.elettroserver.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Calendar;

import mm.elettroserver.uty.Cfg;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10: the camera folder cleanup, as BookThread runs it. */
class CleanupTest {

    @TempDir
    Path tmp;

    /**
     * Writes a one-character file and sets its modification time daysOld days back plus one more
     * minute. With days=3, a 4-day-old file is then clearly past the limit and a 2-day-old one
     * clearly inside it.
     */
    static File file(File dir, String name, int daysOld) throws Exception {
        File f = new File(dir, name);
        write(f, "x");
        assertTrue(f.setLastModified(System.currentTimeMillis() - daysOld * 86400000L - 60000));
        return f;
    }

    @Test
    void oldVideosGoOnceADay() throws Exception {
        File cams = tmp.resolve("telecamere").toFile();
        cams.mkdir();
        Cfg.singleton().init(props(tmp.toFile(), "elettroserver.cleanup.dir", cams.getPath(), "elettroserver.cleanup.days", "3").getPath());
        // The checks below expect that an .mp4 older than 3 days goes in either letter case, while
        // a 2-day-old one and any other extension stay, even at 9 days old.
        File old = file(cams, "a.mp4", 4), oldUpper = file(cams, "b.MP4", 4), recent = file(cams, "c.mp4", 2), other = file(cams, "d.avi", 9);

        BookThread.theBookThread().fai_pulizia_telecamere_ifn(Calendar.getInstance());
        assertFalse(old.exists());
        assertFalse(oldUpper.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());

        File later = file(cams, "e.mp4", 5);
        // On the same day the new 5-day-old file survives, so the run happens at most once per
        // calendar day; a Calendar one day ahead lets it run again.
        BookThread.theBookThread().fai_pulizia_telecamere_ifn(Calendar.getInstance());
        assertTrue(later.exists(), "once a day");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        BookThread.theBookThread().fai_pulizia_telecamere_ifn(tomorrow);
        assertFalse(later.exists());
    }

    @Test
    void refusesWhatIsNoFolderOrTooShortAPath() throws Exception {
        File notDir = file(tmp.toFile(), "x.mp4", 30);
        DirectoryCleanerProc.run_cleaner(notDir.getPath(), 1);
        assertTrue(notDir.exists());

        // A folder path under ten characters, which the cleaner must refuse even though the video
        // in it is 30 days old.
        File shortDir = new File("/tmp/e" + (System.nanoTime() % 1000));
        assertTrue(shortDir.getPath().length() < 10 && shortDir.mkdir());
        try {
            File video = file(shortDir, "v.mp4", 30);
            DirectoryCleanerProc.run_cleaner(shortDir.getPath(), 1);
            assertTrue(video.exists());
        } finally {
            for (File f : shortDir.listFiles()) f.delete();
            shortDir.delete();
        }
    }
}
