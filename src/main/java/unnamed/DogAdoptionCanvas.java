/*
 * Runs a screen that fetches the player's dog status over the network and lets the player act on
 * it. The constructor starts a background thread that loads status fields. Each later choice sets
 * pendingAction and starts a new thread, and run uses that value to pick one of three network
 * routines. Each routine writes the integer state, which paint and the key handlers read to choose
 * what to draw and which keys respond. A successful action shows a confirmation for one second,
 * then frees images and fields and returns to the game screen.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DogAdoptionCanvas extends Canvas implements Runnable {
	private Image menuBackground = null;
	
	private Image babyImage = null;

	/**
	 * Left edge of most text; rows are drawn at textX + 15, and the waiting message at (textX -
	 * 20) + 15.
	 */
	private static int textX = 63;

	private int selection = 0;

	/**
	 * Screen state read by paint and the key handlers: 0 loading, 1 option menu, 2 failure, 6
	 * single adopt option, 7 success, 9 the not-allowed message, and 3, 4, 5 and 8 waiting on a
	 * request.
	 */
	private int state = 0;

	/**
	 * Number of rows in the state 1 menu, set by loadDogInfo; UP and DOWN keep selection within 0
	 * to optionCount - 1.
	 */
	private int optionCount = 0;

	private boolean tooYoung;
	
	private boolean unavailable;

	/**
	 * Response fields from parseFields; a non-empty index 1 adds the cancel row, a non-empty index
	 * 2 adds two rows, and index 2 is also sent back by sendRequest.
	 */
	private StringBuffer[] fields;

	/**
	 * Chooses the work of the next thread: 0 loads, 1 to 3 call sendRequest with that argument, 4
	 * calls submitNewDog.
	 */
	private int pendingAction;

	public DogAdoptionCanvas() {
		setFullScreenMode(true);
		// Image load failures are swallowed; paint skips any image left null.
		try {
			menuBackground = Image.createImage("/images/ui/menubk.png");
			babyImage = Image.createImage("/images/ui/baby.png");
		} catch (Exception e) {
		}
		// Must be set before the thread starts, because run reads it to choose loadDogInfo.
		pendingAction = 0;
		new Thread(this).start();
	}

	/**
	 * paint in state 1 and confirmSelection both read fields, so this runs only right before the
	 * display switches away.
	 */
	private void releaseResources() {
		menuBackground = null;
		babyImage = null;
		fields = null;
	}

	public final void paint(Graphics g) {
		if (menuBackground != null) {
			// Anchor 20 is Graphics.TOP | LEFT; the 24 used for the confirm label is TOP | RIGHT.
			g.drawImage(menuBackground, 0, 0, 20);
		}
		if (babyImage != null) {
			g.drawImage(babyImage, 15, 20, 20);
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(137, 110, 54);
		if (state == 0) {
			g.drawString("正在连接", textX, 100, 20);
			g.drawString("请稍候...", textX, 118, 20);
		} else if (state == 1) {
			// The arrow follows selection in 18-pixel steps, e.g. selection 2 draws at y 136.
			g.drawImage(QDogMIDlet.menuArrowImage, 65, 100 + 18 * selection,
					20);
			g.drawString("申请育婴", textX + 15, 97, 20);
			if (fields[1] != null && fields[1].toString().length() > 0) {
				g.drawString("取消" + ":" + fields[1].toString(), textX + 15, 115,
						20);
			}
			if (fields[2] != null && fields[2].toString().length() > 0) {
				// The two rows using fields[2] fill the last two menu rows: with optionCount 4
				// they land at y 133 and 151, with 3 at y 115 and 133, matching the rows
				// confirmSelection maps them to.
				g.drawString("同意" + ":" + fields[2].toString(), textX + 15,
						100 + 18 * (optionCount - 2) - 3, 20);
				g.drawString("拒绝" + ":" + fields[2].toString(), textX + 15,
						100 + 18 * (optionCount - 1) - 3, 20);
			}
			g.drawString("确定", 36, 185, 24);
		} else if (state == 2) {
			g.drawString("操作失败！", textX + 15, 100, 20);
		} else if (state == 3) {
			g.drawString("正在连接,请稍候...", (textX - 20) + 15, 100, 20);
		} else if (state == 4) {
			g.drawString("正在连接,请稍候...", (textX - 20) + 15, 100, 20);
		} else if (state == 5) {
			g.drawString("正在连接,请稍候...", (textX - 20) + 15, 100, 20);
		} else if (state == 6) {
			g.drawImage(QDogMIDlet.menuArrowImage, 65, 100, 20);
			g.drawString("领养小狗", textX + 15, 97, 20);
			g.drawString("确定", 36, 185, 24);
		} else if (state == 7) {
			g.drawString("操作成功！", textX + 15, 100, 20);
		} else if (state == 8) {
			g.drawString("正在连接,请稍候...", (textX - 20) + 15, 100, 20);
		} else if (state == 9) {
			g.drawString("狗年龄太小", textX, 70, 20);
			g.drawString("请返回...", textX, 88, 20);
		}
		if (state == 1 || state == 2 || state == 6 || state == 7 || state == 9) {
			g.drawString("返回", 140, 185, 20);
		}
	}

	private void loadDogInfo() {
		InputStream is = null;
		String param = GameCanvas.buildRequest(7);
		try {
			is = QDogMIDlet.fetchResource(param);
			if (parseFields(is)) {
				if(tooYoung) {
					ScoreStore.saveScore(38, Integer.parseInt(fields[0].toString()),
							"dogid");
				}
				// Example: non-empty fields 1 and 2 give 1 + 1 + 2 = 4 rows; only field 2 gives 3.
				optionCount = 1;
				if (fields[1] != null && fields[1].toString().length() > 0) {
					optionCount++;
				}
				if (fields[2] != null && fields[2].toString().length() > 0) {
					optionCount += 2;
				}
				if(tooYoung) {
					state = 9;
				} else if(fields[0].toString().trim().equals("2"))
					state = 6;
				else
					state = 1;
			} else if(unavailable) {
				state = 9;
			} else {
				state = 2;
			}
		} catch (Exception exception) {
			state = 2;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}
		// serviceRepaints after repaint makes the new state draw before this thread ends.
		repaint();
		serviceRepaints();
	}

	private void sendRequest(int i) { 
		String userId = ScoreStore.getName(17);
		String password = ScoreStore.getName(18);
		int dogId = ScoreStore.getScore(38);
		InputStream response = null;
		String request = null;
		// Action 1 sends "4|8|user|password|dogId"; actions 2 and 3 send code 7 + i (9 or 10) with
		// fields[2] and dogId appended, e.g. i = 3 gives "5|10|user|password|" + fields[2] +
		// "|dogId".
		if (i == 1) {
			request = (new StringBuffer()).append("4|").append(8)
					.append('|').append(userId).append('|').append(password).append(
							'|').append(dogId).toString();
		} else {
			request = (new StringBuffer()).append("5|").append(7 + i).append(
					'|').append(userId).append('|').append(password).append('|')
					.toString();
			request = (new StringBuffer()).append(request).append(fields[2])
					.toString();
			request = (new StringBuffer()).append(request).append('|').append(dogId)
					.toString();
		}
		// A trailing '$' is appended before DogForm.scramble, and the result is sent as the param=
		// form value.
		request = DogForm.scramble((new StringBuffer()).append(request).append('$')
				.toString());
		String form = (new StringBuffer()).append("param=").append(request)
				.toString();
		try {
			response = QDogMIDlet.fetchResource(form);
			// On success the confirmation stays for one second before the screen frees its data
			// and hands the display to GameCanvas instance 12 with music; the return skips the
			// final repaint.
			if (responseSucceeded(response)) {
				state = 7;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException _ex) {
				}
				releaseResources();
				Display
						.getDisplay(QDogMIDlet.instance)
						.setCurrent(
								GameCanvas
										.getInstance(12));
				QDogMIDlet.instance.playMidi("/music/back.mid", true);
				return;
			} else {
				state = 2;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException _ex) {
				}
				// After a one-second failure message the menu comes back so the player can choose
				// again.
				state = 1;
			}
		} catch (Exception exception) {
			state = 2;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException _ex) {
			}
			state = 1;
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException _ex) {
			}
		}
		repaint();
		serviceRepaints();
	}

	// Reads the '|'-separated stat values of a new dog; '~' marks a failed request.
	private static boolean parseStats(InputStream inputstream)
			throws Exception {
		StringBuffer statValues[] = new StringBuffer[4];
		for (int i = 0; i < 4; i++) {
			statValues[i] = new StringBuffer();
		}
		int k;
		int c;
		boolean flag;
		// flag is true only after a '|' on the current line; a newline clears it, and '$' ends
		// reading only while it is set.
		for (k = 0, c = 0, flag = false; (c = inputstream.read()) != -1;) {
			if (c == 126) {
				return false;
			}
			if (k > 4) {
				break;
			}
			if (flag && c == 36) {
				break;
			}
			if (c == 124) {
				k++;
				flag = true;
			} else if (c == 10) {
				flag = false;
			} else if (flag && k < 5 && k > 0) {
				// Fields 1 to 4 fill statValues; text before the first '|' on a line is ignored.
				statValues[k - 1].append((char) c);
			}
		}

		// Field 1 maps to str, 2 to dex, 3 to itl and 4 to val; an empty or non-numeric field
		// throws NumberFormatException, which submitNewDog treats as failure.
		int j = Integer.parseInt(statValues[0].toString());
		int val = Integer.parseInt(statValues[3].toString());
		int dex = Integer.parseInt(statValues[1].toString());
		int itl = Integer.parseInt(statValues[2].toString());
		ScoreStore.saveScore(13, j, "str");
		ScoreStore.saveScore(14, val, "val");
		ScoreStore.saveScore(15, dex, "dex");
		ScoreStore.saveScore(16, itl, "itl");
		// Zeroes the slots for dog id, sex, five skills and five exp values so the new dog starts
		// fresh.
		ScoreStore.saveScore(36, 0, "");
		ScoreStore.saveScore(37, 0, "dogsex");
		ScoreStore.saveScore(38, 0, "dogid");
		ScoreStore.saveScore(8, 0, "skill0");
		ScoreStore.saveScore(9, 0, "skill1");
		ScoreStore.saveScore(10, 0, "skill2");
		ScoreStore.saveScore(11, 0, "skill3");
		ScoreStore.saveScore(12, 0, "skill4");
		ScoreStore.saveScore(26, 0, "exp0");
		ScoreStore.saveScore(27, 0, "exp1");
		ScoreStore.saveScore(28, 0, "exp2");
		ScoreStore.saveScore(29, 0, "exp3");
		ScoreStore.saveScore(30, 0, "exp4");
		// Maximums are ten times the start values, e.g. str 7 stores maxstr 70.
		ScoreStore.saveScore(39, j * 10, "maxstr");
		ScoreStore.saveScore(40, val * 10, "maxval");
		ScoreStore.saveScore(41, dex * 10, "maxdex");
		ScoreStore.saveScore(42, itl * 10, "maxitl");
		return true;
	}

	private void submitNewDog() {
		InputStream response = null;
		String userId = ScoreStore.getName(17);
		String password = ScoreStore.getName(18);
		int dogId = ScoreStore.getScore(38);
		String form = (new StringBuffer()).append("3|").append(12)
				.append('|').append(userId).append('|').append(password).append('|')
				.append(dogId).append('$').toString();
		// Same encoding as sendRequest: "3|12|user|password|dogId$" is scrambled and sent as
		// param=.
		form = DogForm.scramble(form);
		form = (new StringBuffer()).append("param=").append(form).toString();
		try {
			response = QDogMIDlet.fetchResource(form);
			if (parseStats(response)) {
				state = 7;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException interruptedexception) {
				}
				releaseResources();
				Display
						.getDisplay(QDogMIDlet.instance)
						.setCurrent(
								GameCanvas
										.getInstance(12));
				QDogMIDlet.instance.playMidi("/music/back.mid", true);
				return;
			} else {
				state = 2;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException interruptedexception1) {
				}
				// Failure returns to the adopt option rather than the menu.
				state = 6;
			}
		} catch (Exception exception) {
			state = 2;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException interruptedexception2) {
			}
			state = 6;
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException ioexception) {
			}
		}
		repaint();
		serviceRepaints();
	}

	// Reads up to three '|'-separated fields; '~' marks a failed request, '%' sets unavailable.
	private boolean parseFields(InputStream inputstream) throws Exception {
		// New buffers on every call; only indices 0 to 2 can receive text, since k - 1 stays below
		// 3.
		fields = new StringBuffer[4];
		for (int i = 0; i < 4; i++) {
			fields[i] = new StringBuffer();
		}

		int k = 0;
		int c = 0;
		boolean flag = false;
		unavailable = false;
		while ((c = inputstream.read()) != -1) {
			if (c == 126) {
				return false;
			}
			// A '%' stops parsing and sets unavailable, which loadDogInfo turns into state 9.
			if (c == 37) {
				unavailable = true;
				return false;
			}
			if (k > 3) {
				break;
			}
			if (flag && c == 36) {
				break;
			}
			if (c == 124) {
				k++;
				flag = true;
			} else if (c == 10) {
				flag = false;
			} else if (flag && k < 4 && k > 0) {
				fields[k - 1].append((char) c);
			}
		}

		return true;
	}

	// Succeeds when a '|' is directly followed by '1'.
	private static boolean responseSucceeded(InputStream inputstream)
			throws Exception {
		int c;
		for (; (c = inputstream.read()) != -1;) {
			if (c == 126) {
				return false;
			}
			// The extra read consumes the byte after each '|', so that byte is never checked as a
			// separator itself.
			if (c == 124 && (char) inputstream.read() == '1') {
				return true;
			}
		}

		return false;
	}

	public final void keyPressed(int i) {
		switch (i) {
		// Key code -7 or digit 0 leaves for the game screen from any state except 7, where the
		// success path is already switching screens.
		case -7:
		case KEY_NUM0:
			if (state == 7) {
				return;
			}
			releaseResources();
			Display.getDisplay(QDogMIDlet.instance).setCurrent(
					GameCanvas.getInstance(12));
			QDogMIDlet.instance.playMidi("/music/back.mid", true);
			return;

		// Key code -6 confirms, the same as the FIRE game action.
		case -6:
			confirmSelection();
			return;
		}
		// Selection wraps around at both ends.
		switch (getGameAction(i)) {
		default:
			break;

		case UP:
			if (state == 1) {
				if (selection <= 0) {
					selection = optionCount - 1;
				} else {
					selection--;
				}
				repaint();
				serviceRepaints();
			}
			break;

		case DOWN:
			if (state == 1) {
				if (selection >= optionCount - 1) {
					selection = 0;
				} else {
					selection++;
				}
				repaint();
				serviceRepaints();
			}
			break;

		case FIRE:
			confirmSelection();
			break;
		}
	}

	private void confirmSelection() {
		// Only the two option screens react; waiting, failure and success states ignore
		// confirmation.
		if (state == 1 || state == 6) {
			switch (selection) {
			default:
				break;

			// Row 0 starts adoption in state 6 but opens a DogForm from the menu.
			case 0:
				if (state == 6) {
					state = 8;
					pendingAction = 4;
					(new Thread(this)).start();
				} else {
					releaseResources();
					Display.getDisplay(QDogMIDlet.instance).setCurrent(
							new DogForm(0, 0));
				}
				break;

			case 1:
				// Row 1 is cancel when fields[1] exists and otherwise the agree row, matching the
				// order paint draws them.
				if (fields[1] != null && fields[1].toString().length() > 0) {
					state = 3;
					pendingAction = 1;
					(new Thread(this)).start();
				} else if (fields[2] != null && fields[2].toString().length() > 0) {
					state = 4;
					pendingAction = 3;
					(new Thread(this)).start();
				}
				break;

			case 2:
				// Row 2 is refuse when there is no cancel row, and agree when there is one.
				if (fields[2] != null && fields[2].toString().length() > 0) {
					if (fields[1] == null || fields[1].toString().length() <= 0) {
						state = 5;
						pendingAction = 2;
						(new Thread(this)).start();
					} else {
						state = 4;
						pendingAction = 3;
						(new Thread(this)).start();
					}
				}
				break;

			case 3:
				if (fields[2] != null && fields[2].toString().length() > 0) {
					state = 5;
					pendingAction = 2;
					(new Thread(this)).start();
				}
				break;
			}
		}
	}

	public final void run() {
		// Each started thread performs the one action pendingAction names and then ends.
		switch (pendingAction) {
		case 1:
			sendRequest(1);
			break;

		case 2:
			sendRequest(2);
			break;

		case 3:
			sendRequest(3);
			break;

		case 4:
			submitNewDog();
			break;

		case 0:
			loadDogInfo();
			break;
		}
	}
}
