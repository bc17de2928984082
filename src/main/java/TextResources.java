import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {

	public static TextResources instance = null;
	public static String texts[];

	public TextResources() {
		instance = this;
	}

	// ------------------------------------------------------
	// Чтение строкового ресурса
	static public int loadTexts(String name) throws Exception {
		DataInputStream dis = null;
		InputStream is = null;
		new TextResources();

		texts = null;
		is = instance.getClass().getResourceAsStream(name);
		dis = new DataInputStream(is);

		int textsCount = dis.readInt();
		texts = new String[textsCount];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = dis.readUTF();
		}
		dis.close();
		return texts.length;
	}

	// ------------------------------------------------------
	// Получить строковый объект в соответствии с номером
	static public String getText(int index) {
		if (index < texts.length)
			return texts[index];
		else
			return "No text: " + index;
	}

	// ------------------------------------------------------
	// Получить отформатированный перечислением параметров текст
	// Внимание! Вызов со строками %U в параметрах
	// работает неправильно!
	static public String formatText(int textIndex, String params[]) {
		int i = 0;
		String tmpStr = new String(getText(textIndex));

		if (params.length == 1) {
			tmpStr = replaceToken(tmpStr, "%U", params[0]);
		} else {
			for (i = 0; i < params.length; i++) {
				tmpStr = replaceToken(tmpStr, "%U", params[i]);
			}
		}
		return tmpStr;
	}

	// ---------------------------------------------------------------
	// Функция заменяет подстроку token строки str на значение строки value
	// Используется в функции форматирования
	public static String replaceToken(String str, String token, String value) {
		String buffer = "";
		int tokIndex = 0;

		tokIndex = str.indexOf(token);

		if (tokIndex >= 0)
			buffer = str.substring(0, tokIndex) + value
					+ str.substring(tokIndex + token.length());
		else
			buffer = str;
		return buffer;
	}

}
