/*
 * Recognizes ID card fields on the device by passing JPEG bytes to a native engine, and returns
 * the fields as JSON text. init needs an Activity under the "activity" key. It initializes the
 * engine with the app data directory, copies six data files from assets into that directory and
 * marks the instance ready. execute refuses to run before that. Afterwards it decodes the engine's
 * flat short buffer into id/text records, which buildFieldList turns into named JSON entries. Both
 * recognized results and engine failures go through callback.success, with the outcome in the
 * "Code" field.
 */
package core_a.core_a.core_a.core_b.core_c.core_b;

import android.app.Activity;
import android.content.Context;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizer;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;
import com.miterio.loggercore.CGLogger;
import com.penpower.idcard.JNIIDCARD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdCardRecognizer extends CGRecognizer {
    /**
     * The constructor passes KEY and keyTable together to a helper to produce decodedString.
     */
    public static long KEY = -6484652864144645678L;
    public static short[][] keyTable = {
        {19, -64, 42, 90, 115, 97, 28, -91, 52, 69},
        {13, 41, 82, 127, 108, 71, 5, 79, 73, 112},
        {11, 107, 35, 97, 15, 100, 10, 104, 16, 44},
        {123, 94, -33, 40, 51, 126, -93, 106, 20, 97},
        {113, -116, 26, 67, -108, 58, -65, 8, 53, 65},
        {11, 29, -21, 48, 84, 118, 49, 112, 120, 64},
        {112, 33, 125, 70, 54, -24, 3, 68, 3, 2},
        {36, -89, 81, 28, 120, 86, 120, 50, 55, 41},
        {39, 5, -79, 8, 62, 47, 35, -17, 115, 114},
        {105, 37, 120, 48, 80, 95, 116, 52, 97, 101}
    };
    /**
     * Set to true only when init completes. execute checks it before calling the native engine.
     */
    public boolean initialized = false;
    /**
     * The trimmed output of the helper. Its bytes are the last argument of every native
     * recognition call.
     */
    public String decodedString;

    public IdCardRecognizer(CGImage image) {
        this.image = image;
        decodedString = core_a.core_a.core_a.core_b.core_d.CellGenerator.generate(keyTable, KEY).trim();
    }

    /**
     * Copies "Data/<filename>" from the app assets to <dataDir>/<filename> through a 65535-byte
     * buffer. It always returns 0 and only logs failures, so the result never shows whether the
     * copy worked.
     */
    public final int copyAsset(Context context, int mode, String filename) {
        InputStream is = null;
        FileOutputStream os = null;
        int size;
        StringBuilder path = new StringBuilder();
        path.append(context.getApplicationInfo().dataDir);
        path.append("/");
        path.append(filename);
        File file = new File(path.toString());
        byte[] b = new byte[65535];
        try {
            // The destination is opened before the asset, and opening it truncates any existing
            // file. If the asset cannot be opened, an empty file is still left at the destination.
            os = new FileOutputStream(file);
            is = context.getAssets().open("Data/" + filename);
            while (true) {
                size = is.read(b);
                // read returns -1 at the end of the asset, which ends the loop after the last
                // chunk is written.
                if (size <= 0) {
                    break;
                }
                os.write(b, 0, size);
            }
        } catch (Exception e) {
            CGLogger.e("Client recognizer copy data error : " + e.getMessage());
        } finally {
            // Both streams are closed separately, so a failure closing one still lets the other
            // close.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    CGLogger.e("Client recognizer copy data error : " + e.getMessage());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CGLogger.e("Client recognizer copy data error : " + e.getMessage());
                }
            }
        }
        return 0;
    }

    @Override
    public void execute(CGRecognizerCallback callback) {
        // These keys are set before any check, so an early error result has the same basic shape
        // as a successful one.
        JSONObject result = new JSONObject();

        try {
            result.put("Direction", "");
            result.put("ImageID", "");
            result.put("CardType", "IDCard");

            // Only modes 1 and 0 set CardSide. Any other mode leaves the key out entirely.
            if (image.getMode() == 1) {
                result.put("CardSide", "back");
            }
            if (image.getMode() == 0) {
                result.put("CardSide", "front");
            }

            // Without init, the engine and its data files are not set up, so execution stops early
            // with 25001 through callback.error instead of success.
            if (!this.initialized) {
                result.put("Code", 25001);
                result.put("Describe", "辨識核心未初始化，辨識失敗");
                callback.error(25001, result.toString());
                return;
            }

            // The same 1024 is passed to the engine as the buffer capacity and used as the parsing
            // bound below.
            short[] field_buffer = new short[1024];
            int iReturn = -1;
            try {
                // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch
                // when the native class is unavailable at run time.
                iReturn = JNIIDCARD.IDCard_Understanding_Jpeg_Buffer(image.getByteArray(), image.getByteArray().length, field_buffer, 1024, decodedString.getBytes());
            } catch (NoClassDefFoundError ncdfe) {
                result.put("Code", 25001);
                result.put("Describe", "缺少必要元件，辨識失敗");
                callback.error(25001, result.toString());
                return;
            } catch (Exception e) {
                result.put("Code", 25001);
                result.put("Describe", "缺少必要元件，辨識失敗");
                callback.error(25001, result.toString());
                return;
            }
            CGLogger.d("Penpower", "IDCard_Understanding result=" + iReturn);

            IdCardFieldList fieldlist = new IdCardFieldList();

            // The buffer holds records laid out as [field id, length, then that many chars]. The
            // list ends at a zero id or at the end of the buffer. For example, {5051, 3, 'A', 'B',
            // 'C', 0} gives one record with id 5051 and text "ABC", and parsing stops at the 0.
            if (iReturn >= 0) {
                int i = 0;
                while (true) {
                    // This check is the only way out of the loop. It stores whatever records were
                    // read up to that point.
                    if (i >= 1024 || field_buffer[i] == 0) {
                        result.put("FieldList", buildFieldList(fieldlist));
                        result.put("Code", 0);
                        result.put("Describe", "辨識成功");
                        break;
                    }
                    IdCardField f_result = new IdCardField();
                    String s_string = "";
                    f_result.id = field_buffer[i++];
                    try {
                        // Each i++ runs before its array access. When a record runs past index
                        // 1023, the failing read has already moved i to 1024 or beyond, so the
                        // continue lands on the exit check.
                        int j = field_buffer[i++];
                        for (int k = 0; k < j; k++) {
                            // Each short becomes one UTF-16 code unit. A zero or negative length
                            // gives an empty text.
                            s_string = s_string + (char) field_buffer[i++];
                        }
                    } catch (Exception e) {
                        // the field ran past the end of the buffer; it is dropped
                        CGLogger.d("Penpower", "Max is 1024------------->i= " + i);
                        continue;
                    }
                    f_result.text = s_string.trim();
                    CGLogger.d("Penpower", "result=" + s_string.trim());
                    // Records keep the order in which the engine wrote them, and the JSON output
                    // follows that order.
                    fieldlist.fields.add(f_result);
                }
            } else {
                // A negative engine result is returned as Code with an empty FieldList, still
                // through callback.success, so callers must check Code.
                result.put("FieldList", buildFieldList(fieldlist));
                result.put("Code", iReturn);
                result.put("Describe", "辨識失敗");
            }
            callback.success(result.toString());
        } catch (Exception e) {
            // A JSONException while building the result ends up here, and in that case no callback
            // method is called.
            e.printStackTrace();
        }
    }

    @Override
    public int init(Map<String, Object> params) {
        try {
            // Any other value, such as an Application context or null, is rejected with 25016 and
            // leaves initialized false.
            Object obj = params.get("activity");
            if(obj instanceof Activity) {
                Activity activity = (Activity) obj;
                // The engine receives the data directory path with a trailing slash, encoded in
                // the platform default charset. The data files copied next go into that same
                // directory.
                JNIIDCARD.Init((activity.getApplicationInfo().dataDir + "/").getBytes());

                copyAsset(activity, 0, "bphrase1.big");
                copyAsset(activity, 0, "cocr_dts");
                copyAsset(activity, 0, "cocr_trad");
                copyAsset(activity, 0, "cocr_trad1");
                copyAsset(activity, 0, "phb5.dat");
                copyAsset(activity, 0, "tab_b5.dat");
                // Only logs whether all six files are present. Initialization is marked complete
                // either way.
                checkLibraries(activity);

                initialized = true;
                errorCode = 0;
            } else {
                CGLogger.e("Recognizer not init complete");
                errorCode = 25016;
            }
        } catch (NoClassDefFoundError ncdfe) {
            // Whenever something is caught here, initialized stays false and errorCode keeps the
            // value it held before this call.
            CGLogger.e("Recognizer init fail: " + ncdfe.getMessage());
        } catch (Exception e) {
            CGLogger.e("Recognizer init fail: " + e.getMessage());
        }
        return errorCode;
    }

    /**
     * Collects the names of the files in the app data directory and checks that all six names
     * copied by init are among them. Extra files do not matter, and the list must stay in step
     * with the copies in init.
     */
    public final void checkLibraries(Activity activity) {
        boolean isLoaded = false;
        String dataPath = activity.getApplicationInfo().dataDir;
        File dataFile = new File(dataPath);
        File[] dataFiles = dataFile.listFiles();
        ArrayList<String> loadedFiles = new ArrayList<>();
        ArrayList<String> allFiles = new ArrayList<>();
        allFiles.add("bphrase1.big");
        allFiles.add("cocr_dts");
        allFiles.add("cocr_trad");
        allFiles.add("cocr_trad1");
        allFiles.add("phb5.dat");
        allFiles.add("tab_b5.dat");

        for (File file : dataFiles) {
            loadedFiles.add(file.getName());
        }

        isLoaded = loadedFiles.containsAll(allFiles);
        if (isLoaded) {
            CGLogger.i("[Reco]Library load complete");
        } else {
            CGLogger.i("[Reco]Library load uncompleted");
        }
    }

    /**
     * Turns parsed records into JSON objects with "Name" and "Content" keys, in record order. A
     * record with an unknown id still adds an empty object, because the put after the switch
     * always runs.
     */
    public final JSONArray buildFieldList(IdCardFieldList field_list) throws JSONException {
        JSONArray fieldList = new JSONArray();
        if (field_list.fields.size() != 0) {
            for (IdCardField row : field_list.fields) {
                JSONObject field = new JSONObject();

                switch (row.id) {
                    case 5051:
                        field.put("Name", "姓名");
                        field.put("Content", row.text);
                        break;
                    case 6005:
                        field.put("Name", "出生年月日");
                        field.put("Content", row.text);
                        break;
                    case 6004:
                        field.put("Name", "性別");
                        field.put("Content", row.text);
                        break;
                    // The issue information is expected as "date(place)type". A match adds three
                    // separate entries ahead of the combined one, so "A(B)C" yields "A", "B" and
                    // "C". The first group is greedy, so with "A(B)C(D)E" the date becomes
                    // "A(B)C". Without a match, only the combined entry is added.
                    case 6011: {
                        field.put("Name", "發證資訊");
                        field.put("Content", row.text);
                        Pattern pattern = Pattern.compile("(.+)\\((.+)\\)(.+)");
                        Matcher matcher = pattern.matcher(row.text);
                        if (matcher.find()) {
                            JSONObject date = new JSONObject();
                            JSONObject place = new JSONObject();
                            JSONObject type = new JSONObject();
                            date.put("Name", "發證日期");
                            date.put("Content", matcher.group(1));
                            place.put("Name", "發證地點");
                            place.put("Content", matcher.group(2));
                            type.put("Name", "領補換類別");
                            type.put("Content", matcher.group(3));
                            fieldList.put(date);
                            fieldList.put(place);
                            fieldList.put(type);
                        }
                        break;
                    }
                    case 6010:
                        field.put("Name", "統一編號");
                        field.put("Content", row.text);
                        break;
                    case 6001:
                        field.put("Name", "父");
                        field.put("Content", row.text);
                        break;
                    case 6002:
                        field.put("Name", "母");
                        field.put("Content", row.text);
                        break;
                    case 6007:
                        field.put("Name", "配偶");
                        field.put("Content", row.text);
                        break;
                    case 6008:
                        field.put("Name", "役別");
                        field.put("Content", row.text);
                        break;
                    case 6009:
                        field.put("Name", "出生地");
                        field.put("Content", row.text);
                        break;
                    case 5054:
                        field.put("Name", "住址");
                        field.put("Content", row.text);
                        break;
                    case 6012:
                        field.put("Name", "Barcode");
                        field.put("Content", row.text);
                        break;
                    default:
                        break;
                }
                fieldList.put(field);
            }
        }
        return fieldList;
    }
}
