// The start of WinterPlay on this host: Robolectric stands in for the phone. It registers the
// MediaStore stand-in over the folder given as -Dmusic, launches MainActivity as the launcher
// does with the storage permission granted, performs the taps given as -Dtaps (comma-separated
// view id names or visible texts; "notification" or "notification:<id>" taps the notification),
// and saves a screenshot (-Dshot, default target/winterplay.png).
// -Dfirstrun=true starts as a new install, with the first-run tour; -Dmaps=true installs Maps;
// -Dpermission=ask leaves storage access to the user's answer (the taps Allow or Deny);
// -Dregular=true starts as a regular user, to whom the review prompt is due.
package net.almelio.winterplay.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WinterPlayStart {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("music");
        if (music == null) {
            throw new IllegalArgumentException("give the music folder as -Dmusic=<folder>");
        }
        Host host = new Host();
        host.installMusic(new File(music).getAbsoluteFile());
        if (!Boolean.getBoolean("firstrun")) {
            host.seenTour();
        }
        if (Boolean.getBoolean("maps")) {
            host.installMaps();
        }
        if (Boolean.getBoolean("regular")) {
            host.regularUser();
        }
        if (!"ask".equals(System.getProperty("permission"))) {
            host.grantStorage();
        }
        host.launch();
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (!tap.trim().isEmpty()) {
                System.out.println("Tap " + host.tap(tap.trim()));
            }
        }
        host.settle(1000);
        if (host.top() == null) {
            System.out.println("WinterPlay has closed: nothing to show");
            return;
        }
        File shot = host.screenshot(new File(System.getProperty("shot", "target/winterplay.png")));
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
