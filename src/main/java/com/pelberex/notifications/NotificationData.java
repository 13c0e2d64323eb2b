package com.pelberex.notifications;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Структура, хранящая в себе данные принимаемого уведомления.
 */
public class NotificationData {

	//region Fields
	
    //Json keys
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DELAY = "delay";
    public static final String KEY_CATEGORY = "category";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_ID = "notify_id";
    private static final String KEY_PICTURE_URL = "picture_url";
    private static final String KEY_PICTURE_MESSAGE = "picture_message";

    /**
     * Shared by all instances; feeds the fallback id when notify_id is absent.
     */
    private static final AtomicInteger s_NextId = new AtomicInteger();

    private String m_Message;
	private String m_Title;
	private int m_DelayInSec;
    private String m_CategoryID;
    private int m_MsgId;
    private int m_PeriodInSec;
    private String m_PictureURL;
    private String m_PictureMessage;
    private String m_JsonStr;
	
	//endregion

    /**
     * Содержит в себе данные уведомления.
     *
     * @param aJsonStr строка в формате JSON.
     * Структура JSON:
     * <ul>
     *     <li><b>string</b> <em>{@link NotificationData#KEY_MESSAGE message}</em> - сообщение, отображаемое в центре баннера.</li>
     *     <li><b>string</b> <em>{@link NotificationData#KEY_TITLE title}</em> - заголовок оповещения.</li>
     *     <li><b>string</b> <em>{@link NotificationData#KEY_CATEGORY category}</em> - категория уведомления.</li>
     *     <li><b>string</b> <em>{@link NotificationData#KEY_PICTURE_URL picture_url}</em> - ссылка на картинку, отображается в развёрнутом режиме.</li>
     *     <li><b>string</b> <em>{@link NotificationData#KEY_PICTURE_MESSAGE picture_message}</em> - сообщение, отображаемое в развёрнутом режиме.</li>
     *     <li><b>int</b> <em>{@link NotificationData#KEY_ID notify_id}</em> - идентификатор уведомления.</li>
     *     <li><b>int</b> <em>{@link NotificationData#KEY_DELAY delay}</em> - задержка в секундах до отображения оповещения.</li>
     *     <li><b>int</b> <em>{@link NotificationData#KEY_PERIOD period}</em> - период повтора уведомления в секундах.</li>
     * </ul>
     */
    public NotificationData(String aJsonStr){
        // Kept even if parsing fails, so getJsonStr and equals work on the raw text of invalid
        // data too.
        m_JsonStr = aJsonStr;
        try {
            JSONObject jsonObj = new JSONObject(m_JsonStr);
            parse(jsonObj);
        } catch (JSONException e) {
            onCatchException(e);
        }
    }

    /**
     * Содержит в себе данные уведомления.
     * @param aJsonObj сериализованный JSON-объект из формата {@link NotificationData NotificationData}.
     * @see NotificationData#NotificationData(String)
     */
    public NotificationData(JSONObject aJsonObj) {
        m_JsonStr = aJsonObj.toString();
        try {
            parse(aJsonObj);
        } catch (JSONException e) {
            onCatchException(e);
        }
    }

    /**
     * @return <i>сообщение</i> {@link NotificationData#m_Message message} == null.
     */
    public boolean isInvalid(){
        // Only message is checked, since parse throws before completing whenever message, title or
        // delay is missing.
        return m_Message == null;
    }

    /**
     * Возвращает десиарилизованный JSON-объект.
     * @return JSON-объект или null.
     */
    public JSONObject toJsonObject(){
        // Parsed again on each call; returns null when the stored text is not valid JSON.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(m_JsonStr);
        } catch (JSONException e) {
            onCatchException(e);
        }
        return jsonObj;
    }

    /**
     * @return строка в формате JSON.
     * @see NotificationData#NotificationData(String) <i>структура JSON-строки</i>
     */
    public String getJsonStr() {
        return m_JsonStr;
    }

    /**
     * @return <i>сообщение</i> {@link NotificationData#m_Message message}, отображаемое пользователю.
     */
    public String getMessage(){
        return m_Message;
    }

    /**
     * @return <i>сообщение</i> {@link NotificationData#m_Title title} - заголовок.
     */
    public String getTitle() {
        return m_Title;
    }

    /**
     * @return <i>задержку</i> {@link NotificationData#m_DelayInSec delay} в секундах.
     */
    public int getDelayInSec(){
        return m_DelayInSec;
    }

    /**
     * @return <i>категорию</i> {@link NotificationData#m_CategoryID categoryID}.
     */
    public String getCategoryID() {
        return m_CategoryID;
    }

    /**
     * @return <i>сссылку на картинку</i> {@link NotificationData#m_PictureURL pictureURL}.
     */
    public String getPictureURL(){
        return m_PictureURL;
    }

    /**
     * @return <i>сообщение</i> {@link NotificationData#m_PictureMessage pictureMessage}, отображаемое поверх картинки в развёрнутом режиме.
     */
    public String getPictureMessage(){
        return m_PictureMessage;
    }

    /**
     * @return <i>период</i> {@link NotificationData#m_PeriodInSec period} в секундах, 0 если не задан.
     */
    public int getPeriodInSec() {
        return m_PeriodInSec;
    }

    /**
     * @return <i>идентификатор</i> {@link NotificationData#m_MsgId msgId} уведомления.
     */
    public int getMsgId() {
        return m_MsgId;
    }

    /**
     * Сравнивает исходные JSON-строки уведомлений.
     * @param other другое уведомление.
     * @return true, если JSON-строки объектов {@link NotificationData NotificationData} совпадают.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }

        if (! (other instanceof NotificationData)) {
            return false;
        }

        final NotificationData otherNotifData = (NotificationData) other;
        // Raw text comparison: the same fields in a different key order or spacing compare
        // unequal.
        return m_JsonStr.equals(otherNotifData.m_JsonStr);
    }

    /**
     * Разбор JSON-объекта.
     * @param aJsonObj JSON-объект, полученный из JSON-строки.
     * @throws JSONException для дальнейшей обработки Exception и его запись в ошибку.
     * @see NotificationData#NotificationData(String) <i>структура JSON-строки</i>
     */
    private void parse(JSONObject aJsonObj) throws JSONException{
        // message, title and delay are required: getString and getInt throw JSONException when a
        // key is missing, which leaves the object invalid.
        m_Message = aJsonObj.getString(KEY_MESSAGE);
        m_Title = aJsonObj.getString(KEY_TITLE);
        m_DelayInSec = aJsonObj.getInt(KEY_DELAY);
        // get(...).toString() accepts any JSON type, so a numeric category becomes its decimal
        // text.
        m_CategoryID = aJsonObj.has(KEY_CATEGORY) ? aJsonObj.get(KEY_CATEGORY).toString() : null;
        m_PeriodInSec = (aJsonObj.has(KEY_PERIOD) ? aJsonObj.getInt(KEY_PERIOD) : 0);
        // Fallback ids fall in 100..199. Counter values 1, 99, 100 and 101 give 101, 199, 100 and
        // 101, so they repeat every 100 messages and may coincide with an explicit notify_id in
        // that range.
        m_MsgId = (aJsonObj.has(KEY_ID) ? aJsonObj.getInt(KEY_ID) : 100 + s_NextId.incrementAndGet() % 100);

        // Picture fields default to "" rather than null, so they are never null after a successful
        // parse.
        m_PictureURL = (aJsonObj.has(KEY_PICTURE_URL) ? aJsonObj.getString(KEY_PICTURE_URL) : "");
        m_PictureMessage = (aJsonObj.has(KEY_PICTURE_MESSAGE) ? aJsonObj.getString(KEY_PICTURE_MESSAGE) : "");
    }

    /**
     * Обрабатывает исключение (на данные момент просто выводит ошибку в Log).
     * @param aException исключение.
     */
    private void onCatchException(JSONException aException) {
        // Message must be reset because parse may already have set it before a later key failed;
        // other fields keep whatever parse assigned.
        m_Message = null;
        m_Title = null;
        Log.e("NotificationData", "Bad json format", aException);
    }
}
