package com.velverel.GalaxyCraftCnLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.wiyun.game.WiGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wigame.server.SocialServer;

/**
 * The start command (see README): runs the game as a phone would and replays the touch file named
 * by -Dtouches, with lines "tap X Y", "drag X1 Y1 X2 Y2", "wait MS" and "shot NAME" (PNG under
 * target/shots); on the social screens the game opens, "click ID_OR_TEXT", "type ID TEXT", "back" and
 * "menu ROW_TEXT|ITEM" (a row's context menu). The phone keeps the game's database in target/phone between runs, as a real one
 * keeps its storage: a player who finished the tutorial is a returning player on the next start.
 * The social layer talks to the stand-in server of stubs/, started on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		File kept = new File("target/phone/GalaxyDataBase");
		File db = RuntimeEnvironment.getApplication().getDatabasePath("GalaxyDataBase");
		if (kept.exists()) {
			db.getParentFile().mkdirs();
			Files.copy(kept.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SocialServer server = new SocialServer(0, new File("stubs/social-seed.json"));
		WiGame.serverUrl = server.getUrl();
		Phone phone = new Phone();
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("touches", "play.txt")))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] w = line.trim().split("\\s+");
				System.out.println("> " + line);
				switch (w[0]) {
				case "tap":
					phone.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
					break;
				case "drag":
					phone.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
					break;
				case "wait":
					phone.screens.idle(Long.parseLong(w[1]));
					break;
				case "click":
					phone.screens.click(line.trim().substring(6));
					break;
				case "type":
					phone.screens.type(w[1], line.trim().substring(6 + w[1].length()));
					break;
				case "menu":
					String[] m = line.trim().substring(5).split("\\|");
					phone.screens.longClick(m[0].trim(), m[1].trim());
					break;
				case "back":
					phone.screens.back();
					break;
				case "shot":
					phone.shot(w[1]);
					break;
				}
			}
		}
		server.stop();
		kept.getParentFile().mkdirs();
		Files.copy(db.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
