/*
 * A multi-purpose MIDP input form whose layout and behaviour are chosen by the screen type passed
 * to its constructor: request another dog, give away items, log in, name the dog and pick its
 * gender, show a help text, rename the dog, or send a message. Pressing OK on a network screen
 * stores a task type, shows a waiting alert, clears the idle flag and starts a new thread on this
 * same object; run then calls the matching worker. Each worker builds a "|"-separated request,
 * flips bits in it with scramble, prefixes "param=", passes it to QDogMIDlet.fetchResource and
 * parses the reply. Back and success paths drop the form's references through reset and switch the
 * display to a GameCanvas screen.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// 输入表单：申请狗、转赠物品、登录、狗名、帮助文字和发送邮件
public final class DogForm extends Form implements CommandListener,
		Runnable {
	/**
	 * Screen type codes; the constructor builds its items from them and commandAction branches on
	 * them again, so both switches must change together.
	 */
	private static final int SCREEN_TYPE_GET_DOG = 0;
	private static final int SCREEN_TYPE_OP_OBJ = 1;
	private static final int SCREEN_TYPE_USER_NAME = 2;
	private static final int SCREEN_TYPE_DOG_INFO = 3;
	// 小狗小知识
	private static final int SCREEN_TYPE_KNOWLEDGE = 4;
	//输入小狗的名字
	private static final int SCREEN_TYPE_INPUT_NAME = 5;
	private static final int SCREEN_TYPE_SEND_MAIL = 6;	
	
	/**
	 * Main text field of the current screen: a dog ID, user ID, dog name or message recipient;
	 * null on screens that have none and after reset.
	 */
	private TextField inputField;
	/**
	 * Second text field: item count, password or message body; only the give-away, login and
	 * message screens create it.
	 */
	private TextField valueField;
	/**
	 * One alert reused by every network screen; it shows the waiting text first and then, from the
	 * worker thread, the result text.
	 */
	private Alert alert = new Alert(null);
    /**
     * True while no request is running; commandAction starts a worker only when it is true, and
     * each worker sets it back to true when it ends.
     */
    private boolean idle = true;
    private int screenType;
    /**
     * Zero-based item index for the give-away screen; the request sends it plus one and the local
     * count lives in score slot itemIndex + 19.
     */
    private int itemIndex;
    // 帮助文字序号
    private int stage;
    /**
     * Upper limit on the give-away count; transferGoods lowers a larger typed number to this
     * value.
     */
    private int maxCount;
    private Command okCommand = null;
    private Command backCommand = null;
    /**
     * Pets parsed by parsePetList; handed to GameCanvas.getInstanceWithDogs after a successful
     * login.
     */
    private Vector petList;
    public String[] genderOptions = { "\u516c",
        "\u6bcd"};
    /**
     * Exclusive gender choice on the dog-info screen; its selected index (0 or 1, from
     * genderOptions) is saved to score slot 37.
     */
    public ChoiceGroup genderChoice;
	/**
	 * Sent as the last field of the login request.
	 */
	public static String version = "4.3.9";

	//帮助文字数组
	public static String[] helpTexts = { 
		// 贴鼻子
		" \u8BB0\u5FC6\u72D7\u72D7\u7684\u79FB"
				+ "\u52A8\u901F\u5EA6\u548C\u8F68"
				+ "\u8FF9\uFF0C\u5F53\u5173\u706F"
				+ "\u540E\u7ED9\u72D7\u72D7\u8D34"
				+ "\u4E0A\u9F3B\u5B50\uFF0C\u8D34"
				+ "\u7684\u8D8A\u51C6\u5F97\u5206"
				+ "\u8D8A\u9AD8\u3002",
		// 转眼睛
		" \u5DE6\u773C\u81EA\u52A8\u8F6C\u52A8"
				+ "\uFF0C\u73A9\u5BB6\u64CD\u7EB5"
				+ "\u53F3\u773C\u65CB\u8F6C\u3002"
				+ "\u773C\u775B\u505C\u4F4F\u7684"
				+ "\u65F6\u5019\u4E24\u53EA\u773C"
				+ "\u775B\u4F4D\u7F6E\u76F8\u540C"
				+ "\u5373\u8FC7\u5173\u3002",
		// 挂零件
		" \u627E\u51FA\u72D7\u72D7\u8138\u4E0A"
				+ "\u7F3A\u5C11\u54EA\u4E9B\u96F6"
				+ "\u4EF6\uFF0C\u7136\u540E\u7ED9"
				+ "\u72D7\u72D7\u8138\u4E0A\u6DFB"
				+ "\u52A0\u6B63\u786E\u7684\u96F6"
				+ "\u4EF6\u3002", 
		// 喂肉
		" \u5728\u72D7\u72D7\u5F20\u5F00\u5634"
				+ "\u7684\u65F6\u5019\u8BB0\u4F4F"
				+ "\u7259\u9F7F\u7684\u6392\u5217"
				+ "\uFF0C\u636E\u6B64\u627E\u51FA"
				+ "\u54EA\u5757\u8089\u662F\u72D7"
				+ "\u72D7\u54AC\u8FC7\u7684\u3002", 
		// 剪胡子
		" \u8BB0\u4F4F\u72D7\u72D7\u80E1\u5B50"
				+ "\u7684\u957F\u77ED\uFF0C\u5728"
				+ "\u80E1\u5B50\u53D8\u957F\u540E"
				+ "\u7528\u526A\u5200\u628A\u80E1"
				+ "\u5B50\u526A\u56DE\u6700\u521D"
				+ "\u7684\u72B6\u6001\u3002", 
		// 扫描
		" \u5728\u626B\u63CF\u7684\u8FC7\u7A0B"
				+ "\u4E2D\u627E\u5230\u72D7\u72D7"
				+ "\u8138\u4E0A\u7F3A\u5C11\u7684"
				+ "\u96F6\u4EF6\uFF0C\u7136\u540E"
				+ "\u7ED9\u72D7\u72D7\u8138\u4E0A"
				+ "\u6DFB\u52A0\u76F8\u5E94\u7684"
				+ "\u96F6\u4EF6\u3002",
		// 小游戏
		" \u4E94\u4E2A\u5C0F\u6E38\u620F("
				+ "\u660E\u7738\u3001\u805A\u9996"
				+ "\u3001\u7693\u9F7F\u3001\u7F8E"
				+ "\u9AEF\u3001\u60CA\u9E3F)"
				+ "\u968F\u673A\u51FA\u73B0\u3002",
		// 游戏帮助
		"\u6E38\u620F\u5E2E\u52A9\uFF1A "
		+ "\u901A\u8FC7\u6E38\u4E50\u573A"
		+ "\u91CC\u7684\u5C0F\u6E38\u620F"
		+ "\u63D0\u9AD8\u5C0F\u72D7\u7684"
		+ "\u80FD\u529B\u3002\u9009\u62E9"
		+ "\u5FEB\u901F\u5F00\u59CB\u76F4"
		+ "\u63A5\u8FDB\u5165\u6E38\u4E50"
		+ "\u573A\uFF0C\u9009\u62E9\u8FDB"
		+ "\u5165\u5730\u56FE\u53EF\u4EE5"
		+ "\u5728\u5730\u56FE\u754C\u9762"
		+ "\u4E0A\u4F7F\u7528\u6E38\u620F"
		+ "\u4E2D\u7684\u8F85\u52A9\u8BBE"
		+ "\u65BD\uFF0C\u5728\u5730\u56FE"
		+ "\u754C\u9762\u6309\u53F3\u529F"
		+ "\u80FD\u952E\u8FD4\u56DE\u4E3B"
		+ "\u83DC\u5355\u3002\u5C0F\u6E38"
		+ "\u620F\u8FDB\u884C\u8FC7\u7A0B"
		+ "\u4E2D\uFF0C\u6309\u5DE6\u529F"
		+ "\u80FD\u952E\u6682\u505C\u3002"
		+ "\u624B\u673A\u8BBF\u95EEWAP\u7AD9: wap.dogsite.example\uFF0C"
				+ "\u7535\u8111\u8BBF\u95EEWEB\u7AD9: www.dogsite.example"
				+ "\u53EF\u4F7F\u7528Q\u72D7"
				+ "\u5168\u90E8\u529F\u80FD\uFF0C"
				+ "\u5E76\u83B7\u5F97\u6709\u5173"
				+ "Q\u72D7\u7684\u8BE6\u7EC6\u8D44"
				+ "\u6599\u3002 "
				+ "\u5BA2\u670D\uFF1A 000-00000000,"
				+ " support@mail.example "
				+ "\u53D1\u884C\uFF1A"
				+ "\u661F\u8FB0\u79D1\u6280(portal.publisher.example)",
		// 关于
			"\u5173\u4E8E: \u661F\u8FB0\u79D1\u6280\u4EE3"
					+ "\u7406\u53D1\u884C\u3002\u53D1\u884C"
					+ "\u5546\u7F51\u7AD9\uFF1Ahttp://portal.publisher.example\uFF1B"
					+ "\u5BA2\u670D\u7535\u8BDD\uFF1A000-00000000", 
	};	
	
	/**
	 * Message set by validateName when it rejects a name; commandAction writes it into the name
	 * field so the user sees it.
	 */
	private String nameError = "";
 
	/**
	 * Used for the give-away screen: it passes stage 0 to the main constructor, then records which
	 * item is given and how many are allowed.
	 */
	public DogForm(int screenType, int itemIndex, int maxCount) {
		this(screenType, 0);
		this.itemIndex = itemIndex;
		this.maxCount = maxCount;
	}
	/**
	 * For the help-text screen, stage is the index into helpTexts (0 to 8); any other value there
	 * throws ArrayIndexOutOfBoundsException. An unknown screen type leaves an empty form with only
	 * the listener set.
	 */
	public DogForm(int screenType, int stage) {
		super(null);
		this.screenType = screenType;
		this.stage = stage;
		switch (screenType) {
		case SCREEN_TYPE_GET_DOG:
			inputField = new TextField("", "", 10, TextField.NUMERIC);
			okCommand = new Command("\u63D0\u4EA4", Command.SCREEN, 1);
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
			inputField.setLabel("\u5BF9\u65B9\u72D7ID");
			inputField.setPreferredSize(120, 32);
			append(inputField);
			addCommand(okCommand);
			addCommand(backCommand);
			break;
		case SCREEN_TYPE_OP_OBJ:
			okCommand = new Command("\u8F6C\u8D60", Command.SCREEN, 1);
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
			inputField = new TextField("", "", 10,
					TextField.ANY);
			valueField = new TextField("", "", 10,
					TextField.NUMERIC);
			inputField.setLabel("\u7528\u6237ID");
			inputField.setPreferredSize(120, 32);
			valueField.setLabel("\u6570\u91CF");
			valueField.setPreferredSize(120, 32);
			append(inputField);
			append(valueField);
			addCommand(okCommand);
			addCommand(backCommand);
			break;
		case SCREEN_TYPE_USER_NAME:
			inputField = new TextField("", "", 10,
					TextField.ANY);
			valueField = new TextField("", "", 10,
					TextField.PASSWORD);
			okCommand = new Command("\u63D0\u4EA4", Command.SCREEN, 1);
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
			inputField.setLabel("\u7528\u6237ID");
			inputField.setPreferredSize(120, 32);
			valueField.setLabel("\u5BC6\u7801");
			valueField.setPreferredSize(120, 32);
			append(inputField);
			append(valueField);
			addCommand(okCommand);
			addCommand(backCommand);
			break;
		case SCREEN_TYPE_DOG_INFO:
			inputField = new TextField("", "", 10,
					TextField.ANY);
			okCommand = new Command("\u786E\u5B9A", Command.SCREEN, 1);
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
			// The gender labels come from genderOptions, so index 0 and 1 of the choice line up
			// with that array.
			genderChoice = new ChoiceGroup(
					"\u8BF7\u9009\u62E9\u6027\u522B", Choice.EXCLUSIVE,
					genderOptions, null);
			inputField.setLabel("\u8BF7\u8F93\u5165\u72D7\u540D");
			inputField.setPreferredSize(120, 32);
			append(inputField);
			append(genderChoice);
			addCommand(okCommand);
			addCommand(backCommand);
			break;
		case SCREEN_TYPE_KNOWLEDGE:
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);			
			// Stores the help index in itemIndex as well; commandAction only reads stage for this
			// screen.
			itemIndex = stage;
			append(helpTexts[stage]);
			addCommand(backCommand);
			break;
		case SCREEN_TYPE_INPUT_NAME:
			inputField = new TextField("", "", 10,
					TextField.ANY);
			okCommand = new Command("\u786E\u5B9A", Command.SCREEN, 1);
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
			inputField.setLabel("\u8BF7\u8F93\u5165\u72D7\u540D");
			append(inputField);
			addCommand(okCommand);
			addCommand(backCommand);
			break;
		case SCREEN_TYPE_SEND_MAIL:
			inputField = new TextField("\u5BF9\u65B9\u7528\u6237ID", "Q\u72D7\u8BBA\u575B", 10,
					TextField.ANY);
			valueField = new TextField("\u90AE\u4EF6\u5185\u5BB9", "", 100,
					TextField.ANY);
			okCommand = new Command("\u53D1\u9001", Command.SCREEN, 1);
			backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
			append(inputField);
			append(valueField);
			addCommand(okCommand);
			addCommand(backCommand);
			break;
		default:
			break;
		}
		// 设置监听接口
		setCommandListener(this);
	}
	/**
	 * Drops every reference the form holds so they can be collected once the form is left; nothing
	 * on the form may be used after this runs.
	 */
	private void reset() {
		okCommand = null;
		backCommand = null;
		alert = null;
		inputField = null;
		valueField = null;
		petList = null;
		genderOptions = null;
		genderChoice = null;
	}

	//命令按钮处理
	public final void commandAction(Command c, Displayable d) {
		// Each case handles back by leaving for a fixed GameCanvas screen and OK by checking
		// input, then either acting at once or starting a worker thread.
		switch (screenType) {
		case SCREEN_TYPE_GET_DOG:
			if (c == backCommand) {
				idle = true;
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(12));
				QDogMIDlet.instance.playMidi("/music/back.mid", true);
				return;
			} else if (c == okCommand) {
				// An empty field makes OK do nothing; the form stays on screen.
				if (inputField.getString().length() > 0) {
					alert.setType(AlertType.INFO);
					// -2 is Alert.FOREVER, so the waiting alert stays up until the worker replaces
					// the display or the user dismisses it.
					alert.setTimeout(-2);
					alert.setString("\u7533\u8BF7\u4E2D\uFF0C"
							+ "\u8BF7\u7A0D\u5019...");
					// A second OK while a request is still running only changes the alert text and
					// starts no new thread.
					if (idle) {
						// 执行命令
						taskType = TASK_TYPE_ASK_DOG;
						idle = false;
						Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
						new Thread(this).start();
						return;
					}
				} else {
					return;
				}
			}
			break;
		case SCREEN_TYPE_OP_OBJ:
			if (c == backCommand) {
				idle = true;
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(10));
				return;
			} else if (c == okCommand) {
				if ((inputField.getString().length() > 0)
						&& (valueField.getString().length() > 0)) {
					alert.setType(AlertType.INFO);
					alert.setTimeout(-2);
					alert.setString("\u8F6C\u8D60\u4E2D"
							+ "\uFF0C\u8BF7\u7A0D\u5019...");
					if (idle) {
						taskType = TASK_TYPE_TRANSFER_GOODS;
						// 执行命令
						idle = false;
						Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
						new Thread(this).start();
						return;
					}
				} else {
					return;
				}
			}
			break;
		case SCREEN_TYPE_USER_NAME:
			if (c == backCommand) {
				idle = true;
				reset();
				// Back goes to canvas 2 only when an account exists and score slot 36 holds 1, the
				// value the naming screens below store; otherwise it goes to canvas 1.
				if ((GameCanvas.hasAccount())) {
					int showCurrPet = ScoreStore.getScore(36);
					if (showCurrPet != 1) {
						Display.getDisplay(QDogMIDlet.instance).setCurrent(
								GameCanvas
										.getInstance(1));
					} else {
						Display.getDisplay(QDogMIDlet.instance).setCurrent(
								GameCanvas
										.getInstance(2));
					}
				} else {
					Display.getDisplay(QDogMIDlet.instance).setCurrent(
							GameCanvas
									.getInstance(1));
				}
				return;
			} else if (c == okCommand) {
				if ((inputField.getString().length() > 0)
						&& (valueField.getString().length() > 0)) {
					alert.setType(AlertType.INFO);
					alert.setTimeout(-2);
					alert.setString("\u767B\u5F55\u4E2D"
							+ "\uFF0C\u8BF7\u7A0D\u5019...");
					if (idle) {
						taskType = TASK_TYPE_TRANSFER_MONEY;
						// 执行命令
						idle = false;
						Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
						new Thread(this).start();
						return;
					}
				} else {
					return;
				}
			}
			break;
		case SCREEN_TYPE_DOG_INFO:
			if (c == backCommand) {
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(12));
				QDogMIDlet.instance.playMidi("/music/back.mid", true);
				return;
			} else if (c == okCommand) {
				String dogName = inputField.getString();

				if (dogName.length() <= 0) {
					return;
				}

				int gender = genderChoice.getSelectedIndex();
				// Slot 36 keeps the flag 1 with the dog name as its text, and slot 37 keeps the
				// gender index under the text "dogsex".
				ScoreStore.saveScore(36, 1, dogName);
				ScoreStore.saveScore(37, gender, "dogsex");
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(2));
				return;
			}
			break;
		case SCREEN_TYPE_KNOWLEDGE:
			// Every command here is the back command. Help stages 6 and 7 return to canvas 0; all
			// other stages return to the main menu.
			if (stage != 6 && stage != 7)
			{
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuScreen
						.getInstance());
			}
			else
			{
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(0));
			}
			break;
		case SCREEN_TYPE_INPUT_NAME:
			if (c == backCommand) {
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(2));
				return;
			} else if (c == okCommand) {
				String dogName = inputField.getString();
				// On a rejected name the field is replaced by the error text, so the user must
				// clear it before typing again.
				if(!validateName(dogName)){
					inputField	.setString(nameError);
					return;
				}
				ScoreStore.saveScore(36, 1, dogName);
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(2));
				return;
			}
			break;
		case SCREEN_TYPE_SEND_MAIL:
			if (c == backCommand) {
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(6));
				return;				
			}
			else if (c == okCommand) {
				// An empty recipient is refilled with the default recipient text, which sendMail
				// then sends as "01".
				if (inputField.getString().length() <= 0) {
					inputField.setString("Q\u72D7\u8BBA\u575B");
				}
				if ((valueField.getString().length() <= 0) ){
					return;
				}
				alert.setType(AlertType.INFO);
				alert.setTimeout(-2);
				alert.setString("\u53D1\u9001\u4E2D"
						+ "\uFF0C\u8BF7\u7A0D\u5019...");
				if (idle) {
					taskType = TASK_TYPE_SEND_MAIL;
					// 执行命令
					idle = false;
					Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
					new Thread(this).start();
					return;
				}
			}			
			break;
		}
	}
	
	/**
	 * Skips bytes until the first '|' and reports success only when the next byte is '1'. Reaching
	 * the end of the stream or a '~' before any '|' gives false. For the reply "x|1..." this
	 * returns true, and for "x|0" it returns false.
	 */
	private static boolean isSuccessResponse(InputStream rs) throws Exception {
		while (true) {
			int ch;
			if ((ch = rs.read()) == -1) {
				return false;
			}
			if (ch == '~') {
				return false;
			}
			if (ch == '|') {
				// At end of stream read returns -1, which casts to the char 0xFFFF and so compares
				// unequal to '1'.
				return ((char) rs.read() == '1');
			}
		}
	}

	/**
	 * Works like isSuccessResponse but maps the byte after the first '|' to 1, 2 or 3. Any other
	 * byte, a '~' or the end of the stream gives -1, which applyForDog shows as a connection
	 * error.
	 */
	private static int readResultCode(InputStream rs) throws Exception {
		while (true) {
			int i;
			if ((i = rs.read()) == -1) {
				return -1;
			}
			if (i == '~') {
				return -1;
			}
			if (i == '|') {
				char ch = (char) rs.read();

				if (ch == '1') {
					return 1;

				} else if (ch == '2') {
					return 2;

				} else if (ch == '3') {
					return 3;
				}

				return -1;
			}
		}
	}

	/**
	 * Runs on the worker thread. It sends the other dog's ID together with the stored user ID
	 * (slot 17), password (slot 18) and own dog ID (score slot 38), then reports the result code
	 * on the alert.
	 */
	private void applyForDog() {
		String targetDogId = inputField.getString();
		InputStream response = null;
		String userId = ScoreStore.getName(17);
		String password = ScoreStore.getName(18);
		int dogId = ScoreStore.getScore(38);
		StringBuffer sb = new StringBuffer();
		// The first request fields are fixed codes; the full plain text looks like
		// 4|11|user|pass|target|dogId$ before it is scrambled.
		sb.append("4|11|");
		sb.append(userId);
		sb.append("|");
		sb.append(password);
		sb.append("|");
		sb.append(targetDogId);
		sb.append("|");
		sb.append(dogId);
		sb.append("$");
		String form = sb.toString();
		form = scramble(form);
		sb = new StringBuffer();
		sb.append("param=");
		sb.append(form);
		form = sb.toString();
		try {
			response = QDogMIDlet
					.fetchResource(form);
			int result;
			// Code 1 is success, 2 and 3 each get their own retry message, and anything else,
			// including -1, is treated as a connection error.
			if ((result = readResultCode(response)) == 1) {
				alert.setString("\u5DF2\u5411\u72D7"
						+ targetDogId
						+ "\u63D0\u4EA4\u7533\u8BF7\uFF01");
				try {
					// The one-second pause lets the success text show on the alert before the
					// display moves on.
					Thread.sleep(1000);
				} catch (InterruptedException t1) {
				}
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(12));

				QDogMIDlet.instance.playMidi("/music/back.mid", true);

			} else if (result == 2) {
				alert
						.setString("\u5BF9\u65B9\u72D7\u4E0D\u7B26\u5408"
								+ "\u6761\u4EF6,\u8BF7\u91CD\u8BD5...");
			} else if (result == 3) {
				alert
						.setString("\u5BF9\u65B9\u72D7\u4E0D\u5B58\u5728"
								+ ",\u8BF7\u91CD\u8BD5...");
			} else {
				alert
						.setString("\u8FDE\u63A5\u9519\u8BEF"
								+ ",\u8BF7\u91CD\u8BD5...");
			}
		} catch (Exception t) {
			alert.setString("\u8FDE\u63A5\u9519\u8BEF"
					+ ",\u8BF7\u91CD\u8BD5...");
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException t) {
			}
		}
		idle = true;
	}

	// 转赠物品
	private void transferGoods() {
		String receiverId = inputField.getString();
		// The count field is NUMERIC, so an empty field or a lone minus sign makes parseInt throw
		// here, outside the try block.
		int count = Integer.parseInt(valueField.getString());
		String userId;
		String password;
		// Example: with maxCount 5, a typed 8 is sent and deducted as 5.
		if (count > maxCount) {
			count = maxCount;
		}
		userId = ScoreStore.getName(17);
		password = ScoreStore.getName(18);
		// ($)(^)param=qid|qpass|puid|goodsid|count$
		StringBuffer sb = new StringBuffer();
		InputStream response = null;
		sb.append("6|4|");
		sb.append(userId);
		sb.append("|");
		sb.append(password);
		sb.append("|");
		sb.append(receiverId);
		sb.append("|");
		// The server item ID is one-based. For itemIndex 2 the request sends 3, and the local
		// count is read from slot 21 and saved under the name "goods3".
		sb.append(itemIndex + 1);
		sb.append("|");
		sb.append(count);
		sb.append("$");
		String form = sb.toString();
		form = scramble(form);
		sb = new StringBuffer();
		sb.append("param=");
		sb.append(form);
		form = sb.toString();
		try {
			if (isSuccessResponse(response = QDogMIDlet.fetchResource(form))) {
				alert.setString("\u6210\u529F\u8F6C\u8D60\u4E86" + count
						+ "\u4E2A\u7269\u54C1");
				// The local count is lowered only after the server reports success, by the clamped
				// count that was actually sent.
				int myGoodCount = ScoreStore.getScore(itemIndex + 19);
				myGoodCount -= count;

				ScoreStore.saveScore(itemIndex + 19, myGoodCount, "goods"
						+ (itemIndex + 1));
				try {
					Thread.sleep(800);
				} catch (InterruptedException t1) {
				}
				// The alert reference is dropped before the display switches to canvas 10, and
				// reset clears it again.
				alert = null;
				reset();
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstance(10));
			} else {
				alert.setString("\u8FDE\u63A5\u9519\u8BEF\uFF0C"
						+ "\u8BF7\u91CD\u8BD5...");
			}
		} catch (Exception t) {
			alert.setString("\u8FDE\u63A5\u9519\u8BEF\uFF0C"
					+ "\u8BF7\u91CD\u8BD5...");
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException ex1) {
			}
		}
		idle = true;
	}

	// 登录
	private void login() {
		// Both values are trimmed, so the request and the saved credentials never carry leading or
		// trailing spaces.
		String password = valueField.getString().trim();
		String userId = inputField.getString().trim();
		StringBuffer sb = new StringBuffer();
		sb.append("3|2|");
		sb.append(userId);
		sb.append("|");
		sb.append(password);
		sb.append("|");
		sb.append(version);
		sb.append("$");
		String form = sb.toString();
		form = scramble(form);
		sb = new StringBuffer();
		sb.append("param=");
		sb.append(form);
		form = sb.toString();
		InputStream response = null;
		try {
			response = QDogMIDlet.fetchResource(form);
			if (!parsePetList(response)) {
				alert.setString("\u60A8\u7684ID\u6216\u5BC6\u7801\u9519\u8BEF"
						+ "\u6216\u60A8\u8FD8\u6CA1\u6709\u8FD9\u4E2A\u54C1"
						+ "\u79CD\u5C0F\u72D7!");
			} else {
				// Only a successful parse stores the typed ID and password into slots 17 and 18;
				// the other workers read them from there.
				ScoreStore.saveScore(17, 1, userId);
				ScoreStore.saveScore(18, 1, password);
				// petList is passed before reset runs because reset nulls the field; reversing
				// these steps would hand a null list to the canvas.
				Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas
						.getInstanceWithDogs(7,
								petList));
				reset();
			}
		} catch (Exception te) {
			alert.setString("\u8FDE\u63A5\u9519\u8BEF\uFF0C"
					+ "\u8BF7\u91CD\u8BD5...");
		} finally {
			try {
				if (response != null)
					response.close();
			} catch (IOException e) {
			}
		}
		idle = true;
	}

	/**
	 * Reads the login reply and fills petList with up to five DogRecord objects. A '~' anywhere
	 * means failure, and a '`' also clears petList. An empty stream yields true with an empty
	 * list.
	 */
	private boolean parsePetList(InputStream rs) throws Exception {
		int item = 0;
		boolean isTag = false;
		int count = 5;
		StringBuffer[] entries = new StringBuffer[count];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new StringBuffer();
		}
		int x;
		// Each '|' opens the next entry and starts capture; a newline (byte 10) stops capture
		// until the next '|'. Bytes are stored only while capturing and only for entries 1 to 5.
		while ((x = rs.read()) != -1) {
			if (x == '~') {
				return false;
			}
			if (x == '`') {
				petList = (null);
				return false;
			}
			// A '$' ends the reply only while capturing; outside capture it is skipped. More than
			// five separators also stop the read.
			if (item > entries.length || isTag && x == '$') {
				break;
			}

			if (x == '|') {
				item++;
				isTag = true;

			} else if (x == 10) {
				isTag = false;

			} else if (isTag && item < entries.length + 1 && item > 0) {
				entries[item - 1].append((char) x);
			}
		}

		// Example: the reply "x|a^b^c$" leaves item 1 and entries[0] "a^b^c", which gives one
		// record with fields "a", "b", "c" and 19 empty strings.
		petList = (new Vector());
		int argNum = 22;
		StringBuffer[] fields = new StringBuffer[argNum];

		// Only as many entries as '|' separators were seen are turned into records, and never more
		// than five.
		for (int k = 0; k < item && k < entries.length; k++) {

			for (int i = 0; i < fields.length; ++i) {
				fields[i] = new StringBuffer();
			}

			count = 0;

			// '^' moves to the next of the 22 fields. The loop stops once the count reaches 22, so
			// a 23rd field and any text after it are dropped.
			for (int i = 0; i < entries[k].length() && count < argNum; i++) {
				char ch;

				if ((ch = entries[k].charAt(i)) == '^') {
					count++;

				} else {
					fields[count].append(ch);
				}
			}
			String dogName = fields[1].toString();
			// The name's characters are turned into bytes with the platform default encoding, and
			// those bytes are decoded again as UTF-8.
			dogName = new String(dogName.getBytes(), "UTF-8");
			DogRecord pet = new DogRecord(fields[0].toString(), 
										dogName, 
										fields[2].toString(), 
										fields[3].toString(),
										fields[4].toString(), 
										fields[5].toString(), 
										fields[6].toString(), 
										fields[7].toString(), 
										fields[8].toString(),
										fields[9].toString(), 
										fields[10].toString(), 
										fields[11].toString(), 
										fields[12].toString(), 
										fields[13].toString(),
										fields[14].toString(), 
										fields[15].toString(), 
										fields[16].toString(), 
										fields[17].toString(), 
										fields[18].toString(),
										fields[19].toString(), 
										fields[20].toString(), 
										fields[21].toString());

			petList.addElement(pet);
		}	
		return true;
	}
	
	/**
	 * Rejects an empty name or any name that contains a character from isInvalidNameChar, and
	 * records the matching message in nameError. It clears nameError when the name passes.
	 */
	private boolean validateName(String name){
		if(name.length() <= 0){
			nameError = "\u540D\u5B57\u4E0D\u80FD\u4E3A\u7A7A";
			return false;
		}
		for(int i=0; i<name.length(); i++){
			if(isInvalidNameChar(name.charAt(i))){
				nameError = "\u540D\u5B57\u4E0D\u80FD\u542B" +
						"\u6709\u65E0\u6548\u7B26\u53F7";
				return false;
			}
		}		
		
		nameError = "";
		return true;
	}
	/**
	 * The rejected set includes '|', '^', '$', '~' and '`', which are the separator and marker
	 * bytes of the request and reply formats in this class.
	 */
	private static boolean isInvalidNameChar(char c){
		if(	c == '@' || 
			c == '$' || 
			c == '%' || 
			c == '^' || 
			c == '&' || 
			c == '|' || 
			c == ' ' || 
			c == '<' || 
			c == '>' || 
			c == '?' || 
			c == '/' || 
			c == '~' || 
			c == '`' || 
			c == '#'){	
			return true;
		}
		return false;
	}	
	// 对每个字符的第 0、2 位取反
	public static String scramble(String a) {
		StringBuffer b = new StringBuffer();

		for (int i = 0; i < a.length(); i++) {
			char ch = a.charAt(i);
			// Mask 5 selects bits 0 and 2 of the inverted char, and mask 65530 (0xFFFA) keeps all
			// other bits of the original. Example: '4' (0x34) becomes '1' (0x31), and '|' (0x7C)
			// becomes 'y' (0x79). Running scramble a second time gives the input back.
			ch = (char) (((char) ~ch & 5) | (ch & 65530));
			b.append(ch);
		}
		return b.toString();
	}

	/**
	 * Set by commandAction just before it starts a thread; run reads it to choose the worker.
	 */
	public int taskType;
	private static final int TASK_TYPE_ASK_DOG = 1;
	private static final int TASK_TYPE_TRANSFER_GOODS = 2;
	private static final int TASK_TYPE_TRANSFER_MONEY = 3;
	private static final int TASK_TYPE_SEND_MAIL = 5;
	
	//可运行接口
	public final void run() {
		// TASK_TYPE_TRANSFER_MONEY runs login, the task of the login screen.
		switch (taskType) {
		case TASK_TYPE_ASK_DOG:
			applyForDog();
			break;
		case TASK_TYPE_TRANSFER_GOODS:
			transferGoods();
			break;
		case TASK_TYPE_TRANSFER_MONEY:
			login();
			break;
		case TASK_TYPE_SEND_MAIL:
			sendMail();
			break;
		default:
			break;
		}
	}
	/**
	 * Any exception outside the request block, such as an unsupported encoding, ends the method
	 * before idle is set back to true.
	 */
	private void sendMail()
	{
		try
		{
			String dogName = "";
			String ownerId= "";
			// The body is trimmed, so text made only of spaces still goes on to be sent, because
			// commandAction checked the untrimmed length.
			String txt = valueField.getString().trim();
			dogName = inputField.getString().trim();		
			// 默认收件人“Q狗论坛”对应 01
			if (dogName.equals("Q\u72D7\u8BBA\u575B")) {
				dogName = "01";
			}
			ownerId = ScoreStore.getName(17);
			String pw = ScoreStore.getName(18);
			StringBuffer sb = new StringBuffer();
	
			// 5|501|qid|qpass|_|S^O^P内容$
			sb.append("5|501|");
			sb.append(ownerId);
			sb.append("|");
			sb.append(pw);
			sb.append("|");
			sb.append(dogName);
			sb.append("|");
			String form = sb.toString();
			// Only the header part up to the recipient is scrambled; the body appended below is
			// sent as it is, after percent-encoding.
			form = scramble(form);
			sb = null;
	
			int len = txt.length();
			String httpTxt = "";
	
			// Digits and letters are copied unchanged. Any other char becomes its UTF-8 bytes in
			// %xx form, so '!' becomes "%21" and a space becomes "%20".
			for (int i = 0; i < len; i++) {
				char c = txt.charAt(i);
	
				if (!Character.isDigit(c) && !Character.isLowerCase(c)
						&& !Character.isUpperCase(c)) {
					httpTxt += toHexString(String.valueOf(c).getBytes("UTF-8"));
				}
	
				else {
					httpTxt += c;
				}
			}
	
			// The body follows a fixed "S^O^P" marker and ends with '$', the same terminator used
			// by the other requests.
			form += "S^O^P" + httpTxt + "$";
			sb = new StringBuffer();
			sb.append("param=");
			sb.append(form);
			form = sb.toString();
			sb = null;
			InputStream response = null;
	
			try {
				// isResponseOk checks only the first reply byte, so any reply that does not begin
				// with '~' counts as sent.
				if (isResponseOk(response = QDogMIDlet
						.fetchResource(form))) {
					alert.setString("\u53D1\u9001\u6210\u529F!");
					Display.getDisplay(QDogMIDlet.instance).setCurrent(
							GameCanvas.getInstance(6));
					reset();
				} else {
					alert.setString("\u53D1\u9001\u5931\u8D25!");
				}
			} catch (Exception ex) {
				alert.setString("\u8FDE\u63A5\u9519\u8BEF\uFF0C\u8BF7\u91CD\u8BD5"
								+ "...");
	
			} finally {
				try {
					if (response != null) {
						response.close();
					}
				} catch (IOException ex1) {
				}
			}
	
			idle = true;
		} catch (Exception ex) {
			return;
		}
	}
	
	/**
	 * Turns each byte into '%' and two lowercase hex digits. For example, the bytes 0x0A and 0xE4
	 * give "%0a%e4".
	 */
	static String toHexString(byte[] a) {
		StringBuffer sb = new StringBuffer();

		try {
			for (int i = 0; i < a.length; i++) {
				sb.append("%");
				// Bytes below 0x10 get a leading zero so that every byte takes exactly two digits.
				if ((a[i] & 255) < 0x00000010) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(a[i] & 255));
			}
		} catch (Exception e) {

		}

		return String.valueOf(sb);
	}
	
	/**
	 * The loop body always returns on its first pass, so only one byte is read: end of stream or
	 * '~' means failure, and anything else means success.
	 */
	private static boolean isResponseOk(InputStream rs) throws Exception {
		while (true) {
			int ch;
			if ((ch = rs.read()) == -1) {
				return false;
			}
			if (ch == '~') {
				return false;
			}
			return true;
		}
	}
}
