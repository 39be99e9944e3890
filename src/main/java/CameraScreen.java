/*
 * Shows a camera viewfinder on a canvas, takes one still, previews it on a shared form and, on
 * confirmation, stores its bytes in the current page's photo list. The constructor starts a
 * polling thread (run) and a Worker with argument 14; the byte field state is what they share.
 * startCamera sets 12 or 13, the fire key or take command turns 12 into 21, run turns 21 into 22
 * and starts a Worker with 15, takeSnapshot sets 23 or 24, and cancel sets -10. run checks state
 * every 300 ms, and paint draws from the same value. The snapshot and preview form are static so
 * they outlive the screen while the form is shown.
 */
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
	 * Starts at 11, which paint shows as a centred message until startCamera changes it.
	 */
	private byte state = 11;

	private Player player = null;
	private VideoControl videoControl = null;
	private Command takeCommand = new Command(
			StringTable.getString(395), Command.OK, 1);

	private Command cancelCommand = new Command(
			StringTable.getString(112), Command.CANCEL, 1);
	private int width = 0;
	private int height = 0;
	private Command retakeCommand = new Command(
			StringTable.getString(396), Command.OK, 0);
	private Command useCommand = new Command(
			StringTable.getString(28), Command.CANCEL,
			1);
	/**
	 * Static because run drops the instance before the preview form is shown, and commandAction
	 * still reads these bytes afterwards.
	 */
	private static byte[] snapshot = null;
	/**
	 * Built by the first constructor that finds it null, with that instance as listener and that
	 * instance's commands, so the comparisons in commandAction match; clearPreview resets it to
	 * null so the next open builds a fresh one.
	 */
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
	/**
	 * The camera is released first, then the preview is emptied, then the main screen replaces
	 * this canvas.
	 */
	private static void finishAndReturn() {
		closeIfOpen();
		clearPreview();
		GameState.getInstance().showMainScreen();
	}

	private CameraScreen() {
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
		// With no open camera nothing happens and state keeps its value.
		if (videoControl != null) {
			if (snapshot != null){
				snapshot = null;
			}
			try {
				// A null encoding asks VideoControl for its default image format.
				snapshot = videoControl.getSnapshot(null);
				Image image = FontUtil.decodeImage(snapshot,
						snapshot.length);
				previewForm.deleteAll();
				previewForm.setTitle(StringTable
						.getString(133)
						
						+ FontUtil.formatSize(snapshot != null ? snapshot.length
								: 0L));
				previewForm.append(image);
				// 23 makes run release the camera and show the preview form on its next tick.
				state = 23;
				return;
			} catch (Throwable e) {
				// Any capture or decode failure releases the camera; 24 makes run drop the take
				// command and paint the four-line error text.
				stopPlayer();
				state = 24;
				return;
			}
		}
	}

	/**
	 * The finally block nulls both references even when stop or close throws, so later calls find
	 * no camera.
	 */
	private void stopPlayer() {
		try {
			if (videoControl != null) {
				videoControl.setVisible(false);
			}
			if (player != null) {
				// Only a started player needs stop; close runs in every case.
				if (player.getState() == Player.STARTED){
					player.stop();
				}
				player.close();
			}
		} catch (Throwable e) {
			return;
		} finally {
			videoControl = null;
			player = null;
		}
	}

	protected final void paint(Graphics g) {
		byte current = state;
		byte fontSize = GameState.fontSize;
		Font font = FontUtil.getFont(GameState.fontSize);
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(16777215);

		String message = null;
		switch (current) {
		case 11:
			message = StringTable.getString(132);
			break;
		case 13:
			message = StringTable.getString(135);

			break;
		case 22:
			message = StringTable.getString(136);

		}

		if ((current == 11) || (current == 22) || (current == 13)) {
			int textWidth = FontUtil.stringWidth(fontSize, message);

			int textHeight = FontUtil.fontHeight(fontSize);
			// Subtraction binds tighter than the shift, so this centres: width 240 and textWidth
			// 100 give x 70. Anchor 20 is TOP|LEFT.
			g.drawString(message, width - textWidth >> 1,
					height - textHeight >> 1, 20);

			return;
		}

		if (current == 24) {
			int lineHeight = font.getHeight();
			int y = 4;
			// The first line is red.
			int[] messageIds = { 137, 138, 139, 140 };

			for (int n = 0; n < 4; n++) {
				if (n == 0)
					g.setColor(16711680);
				else {
					g.setColor(16777215);
				}
				String text = StringTable.getString(messageIds[n]);

				// Wrapped to width - 4 to match the 4 px left margin; each wrapped line moves y
				// down by the font height plus 4.
				char[][] lines = FontUtil.wrapText(text, width - 4, null,
						fontSize);

				for (int line = 0; line < lines.length; line++) {
					g.drawString(new String(lines[line]), 4,
							y, 20);

					y += lineHeight + 4;
				}
			}
		}
	}

	/**
	 * Take acts only in state 12. Cancel sets -10 from any state, and run then closes the screen.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		if (takeCommand == cmd) {
			if (state == 12)
				state = 21;
		} else if (cancelCommand == cmd)
			state = -10;
		else if (useCommand == cmd) {
			if (snapshot != null) {
				Entity page = GameState.getInstance().getCurrentPage()
						.getDocument();
				byte[] item = page.getFocusedItem();

				String value = page.nodes.getValue(item);

				if (page.photos == null)
					page.photos = new Vector();
				if ((!FontUtil.isEmpty(value))
						&& (value.startsWith("photo://UC_Photo_"))) {
					int index = Integer.parseInt(value.substring("photo://UC_Photo_"
							.length(), value.indexOf(".png")));
					page.photos.setElementAt(snapshot, index);
				} else {
					page
							.setValue(("photo://UC_Photo_"
									+ page.photos
											.size() + ".png")
									.toCharArray());

					page.photos.addElement(snapshot);
				}

				// Cleared after storing, so a second use without a new capture stores nothing.
				snapshot = null;

				GameState.getInstance().showMainScreen();
			}
			// Runs whether or not a snapshot was stored.
			clearPreview();
		} else if (retakeCommand == cmd)
			open();
	}

	/**
	 * Key 5 or the FIRE game action captures, and only while state is 12.
	 */
	public final void keyPressed(int keyCode) {
		int fire = keyCode == KEY_NUM5 ? 1 : 0;
		if (fire == 0)
			fire = getGameAction(keyCode) == FIRE ? 1 : 0;

		if ((fire == 0) || (state != 12))
			return;
		state = 21;
	}

	public final void run() {
		try {
			while (true) {
				try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
				}
				switch (state) {
				case -10:
					finishAndReturn();
					return;
				case 23:
					// -11 matches no case. closeIfOpen stops the camera before the form replaces
					// the canvas.
					state = -11;
					closeIfOpen();
					WebClient.mainScreen.display.setCurrent(previewForm);
					return;
				case 24:
					removeCommand(takeCommand);
					repaint();
					break;
				case 12:
					// Runs on every tick in state 12; MIDP ignores adding a command that is
					// already present.
					addCommand(takeCommand);
					break;
				case 13:
					repaint();
					break;
				case 21:
					// Moving to 22 before starting the worker keeps the next tick from starting a
					// second one.
					state = 22;
					new Worker(15, this).start();
					break;
				default:
					break;
				}
				repaint();
			}
		} catch (Throwable e) {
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
		} catch (Exception e) {
		}
		try {
			player = Manager.createPlayer(GameState.supportsImageCapture() ? "capture://image"
					: "capture://video");
			player.realize();
			player.prefetch();
			videoControl = ((VideoControl) player
					.getControl("VideoControl"));

			// USE_DIRECT_VIDEO draws the viewfinder on this canvas.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

			videoControl.setDisplayFullScreen(true);
			player.start();
			videoControl.setVisible(true);
			state = 12;
		} catch (Throwable e) {
			state = 13;
			return;
		} finally {
			addCommand(cancelCommand);
		}
	}
	
	/**
	 * Static because the static finishAndReturn calls it, as does commandAction.
	 */
	private static void clearPreview() {
		if (previewForm != null) {
			previewForm.deleteAll();
			previewForm = null;
		}
	}
}
