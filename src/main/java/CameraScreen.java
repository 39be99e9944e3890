import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * 摄像头屏
 */
public final class CameraScreen extends Canvas implements
		Runnable, CommandListener {

	/**
	 * State is polled by run every 300 ms: 11 starting, 12 preview live, 13 camera failed, 21 shot
	 * requested, 22 shooting, 23 shot taken, 24 shot failed, -10 cancelled, -11 finished.
	 */
	private byte state = 11;

	private Player player = null;
	private VideoControl videoControl = null;
	private Command takeCommand = new Command(
			StringTable.getString(395), 4, 1);

	private Command cancelCommand = new Command(
			StringTable.getString(112), 3, 1);
	private int width = 0;
	private int height = 0;
	private Command retakeCommand = new Command(
			StringTable.getString(396), 4, 0);
	private Command useCommand = new Command(
			StringTable.getString(28), 3,
			1);
	/**
	 * These fields are static so the snapshot and preview form outlive the instance. Retake opens
	 * a fresh instance that reuses them.
	 */
	private static byte[] snapshot = null;
	private static Form previewForm = null;
	private static CameraScreen instance = null;
	
	public static void open() {
		instance = new CameraScreen();
		GameState.getInstance().display.setCurrent(instance);
	}
	private static void closeIfOpen() {
		if (instance != null) {
			instance.stopPlayer();
			instance = null;
		}
	}
	private static void finishAndReturn() {
		closeIfOpen();
		clearPreview();
		GameState.getInstance().showMainScreen();
	}

	private CameraScreen() {
		// The form is built only once, so its commands and listener stay those of the instance
		// that created it.
		if (previewForm == null) {
			previewForm = new Form("");
			previewForm.addCommand(retakeCommand);
			previewForm.addCommand(useCommand);
			previewForm.setCommandListener(this);
		}
		width = getWidth();
		height = getHeight();

		new Thread(this).start();

		new Worker(14, this).start();

		setCommandListener(this);
	}

	/*
	 * 拍摄截图
	 */
	public final void takeSnapshot() {
		if (videoControl != null) {
			if (snapshot != null){
				snapshot = null;
			}
			try {
				snapshot = videoControl.getSnapshot(null);
				Image localObject = FontUtil.decodeImage(snapshot,
						snapshot.length);
				previewForm.deleteAll();
				previewForm.setTitle(StringTable
						.getString(133)
						
						+ FontUtil.formatSize(snapshot != null ? snapshot.length
								: 0L));
				previewForm.append((Image) localObject);
				// State 23 makes run switch the display to the preview form. A failure stops the
				// player and state 24 paints the error text.
				state = 23;
				return;
			} catch (Throwable localThrowable) {
				stopPlayer();
				state = 24;
				return;
			}
		}
	}

	private void stopPlayer() {
		try {
			if (videoControl != null) {
				videoControl.setVisible(false);
			}
			if (player != null) {
				// 400 is Player.STARTED. Only a started player needs stop; close runs in every
				// case.
				if (player.getState() == 400){
					player.stop();
				}
				player.close();
			}
		} catch (Throwable localThrowable) {
			return;
		} finally {
			// The references are cleared even when stopping throws.
			videoControl = null;
			player = null;
		}
	}

	protected final void paint(Graphics paramGraphics) {
		byte b1 = state;
		byte b2 = GameState.fontSize;
		Font localFont = FontUtil.getFont(GameState.fontSize);
		paramGraphics.setFont(localFont);
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, width, height);
		paramGraphics.setColor(16777215);

		Object localObject1 = null;
		switch (b1) {
		case 11:
			localObject1 = StringTable.getString(132);
			break;
		case 13:
			localObject1 = StringTable.getString(135);

			break;
		case 22:
			localObject1 = StringTable.getString(136);

		}

		if ((b1 == 11) || (b1 == 22) || (b1 == 13)) {
			int i = FontUtil.stringWidth(b2, (String) localObject1);

			int j = FontUtil.fontHeight(b2);
			paramGraphics.drawString((String) localObject1, width - i >> 1,
					height - j >> 1, 20);

			return;
		}

		if (b1 == 24) {
			int k = localFont.getHeight();
			int j = 4;
			// The first line is red.
			int[] arrayOfInt = { 137, 138, 139, 140 };

			for (int n = 0; n < 4; n++) {
				if (n == 0)
					paramGraphics.setColor(16711680);
				else {
					paramGraphics.setColor(16777215);
				}
				String str = StringTable.getString(arrayOfInt[n]);

				char[][] arrayOfChar = FontUtil.wrapText(str, width - 4, null,
						b2);

				for (int k2 = 0; k2 < arrayOfChar.length; k2++) {
					paramGraphics.drawString(new String(arrayOfChar[k2]), 4,
							j, 20);

					j += k + 4;
				}
			}
		}
	}

	public final void commandAction(Command cmd, Displayable paramDisplayable) {
		if (takeCommand == cmd) {
			// A shot is accepted only while the preview is live.
			if (state == 12)
				state = 21;
		} else if (cancelCommand == cmd)
			state = -10;
		else if (useCommand == cmd) {
			if (snapshot != null) {
				Entity localEntity = GameState.getInstance().getCurrentPage()
						.getDocument();
				byte[] arrayOfByte = localEntity.getFocusedItem();

				String str = localEntity.nodes.getValue(arrayOfByte);

				if (localEntity.photos == null)
					localEntity.photos = new Vector();
				if ((!FontUtil.isEmpty(str))
						&& (str.startsWith("photo://UC_Photo_"))) {
					int i = Integer.parseInt(str.substring("photo://UC_Photo_"
							.length(), str.indexOf(".png")));
					localEntity.photos.setElementAt(snapshot, i);
				} else {
					localEntity
							.setValue(("photo://UC_Photo_"
									+ localEntity.photos
											.size() + ".png")
									.toCharArray());

					localEntity.photos.addElement(snapshot);
				}

				snapshot = null;

				GameState.getInstance().showMainScreen();
			}
			clearPreview();
		} else if (retakeCommand == cmd)
			open();
	}

	public final void keyPressed(int paramInt) {
		int j = 0;

		// Key code 53 is the 5 key, and game action 8 is FIRE.
		j = paramInt == 53 ? 1 : 0;
		if (j == 0)
			j = getGameAction(paramInt) == 8 ? 1 : 0;

		if ((j == 0) || (state != 12))
			return;
		state = 21;
	}

	public final void run() {
		try {
			while (true) {
				try {
					Thread.sleep(300L);
				} catch (InterruptedException localInterruptedException) {
				}
				switch (state) {
				case -10:
					finishAndReturn();
					return;
				case 23:
					// State -11 is set before closing so the loop cannot act on 23 again. The
					// finally block still calls closeIfOpen.
					state = -11;
					closeIfOpen();
					WebClient.mainScreen.display.setCurrent(previewForm);
					return;
				case 24:
					removeCommand(takeCommand);
					repaint();
					break;
				case 12:
					addCommand(takeCommand);
					break;
				case 13:
					repaint();
					break;
				case 21:
					state = 22;
					new Worker(15, this).start();
					break;
				default:
					break;
				}
				repaint();
			}
		} catch (Throwable localThrowable) {
			finishAndReturn();
		} finally {
			closeIfOpen();
		}
	}

	/*
	 * 开启拍摄
	 */
	public final void startCamera() {
		try {
			Thread.sleep(100L);
		} catch (Exception localException) {
		}
		try {
			player = Manager.createPlayer(GameState.supportsImageCapture() ? "capture://image"
					: "capture://video");
			player.realize();
			player.prefetch();
			videoControl = ((VideoControl) player
					.getControl("VideoControl"));

			// Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the viewfinder on this canvas.
			videoControl.initDisplayMode(1, this);

			videoControl.setDisplayFullScreen(true);
			player.start();
			videoControl.setVisible(true);
			state = 12;
		} catch (Throwable localThrowable) {
			state = 13;
			return;
		} finally {
			// Cancel is added whether or not the camera started.
			addCommand(cancelCommand);
		}
	}
	
	private static void clearPreview() {
		if (previewForm != null) {
			previewForm.deleteAll();
			previewForm = null;
		}
	}
}
