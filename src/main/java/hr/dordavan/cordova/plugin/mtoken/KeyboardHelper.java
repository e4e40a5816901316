package hr.dordavan.cordova.plugin.mtoken;

import static android.view.KeyEvent.KEYCODE_0;
import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_2;
import static android.view.KeyEvent.KEYCODE_3;
import static android.view.KeyEvent.KEYCODE_4;
import static android.view.KeyEvent.KEYCODE_5;
import static android.view.KeyEvent.KEYCODE_6;
import static android.view.KeyEvent.KEYCODE_7;
import static android.view.KeyEvent.KEYCODE_8;
import static android.view.KeyEvent.KEYCODE_9;

import android.view.View;
import android.widget.Button;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.croz.myWay.R;

/**
 * This is helper class used for keyboard related things such as arrange keyboard buttons texts and tags
 */
public final class KeyboardHelper {

    public static final String  EMPTY                     = "";
    public static final int     RESULT_OK                 = 1;
    public static final int     RESULT_DISMISS            = 2;
    public static final String  ACTIVITY_USAGE_KEY        = "ACTIVITY_USAGE";
    public static final float   ENABLED_BUTTON_ALPHA      = 1.0f;
    public static final float   DISABLED_BUTTON_ALPHA     = .3f;

    /**
     * These fields are not final, but they hold unmodifiable views; put or remove on them throws
     * UnsupportedOperationException.
     */
    public static Map<Integer, Integer> INDEX_TO_KEY_CODE;
    public static Map<Integer, Integer> KEY_CODE_TO_VALUE_MAP;

    //Map which connects array index to key code needed for converting it to value
    static {
        Map<Integer, Integer> indexToKeyCodeMap = new HashMap<Integer, Integer>();
        indexToKeyCodeMap.put(0, KEYCODE_0);
        indexToKeyCodeMap.put(1, KEYCODE_1);
        indexToKeyCodeMap.put(2, KEYCODE_2);
        indexToKeyCodeMap.put(3, KEYCODE_3);
        indexToKeyCodeMap.put(4, KEYCODE_4);
        indexToKeyCodeMap.put(5, KEYCODE_5);
        indexToKeyCodeMap.put(6, KEYCODE_6);
        indexToKeyCodeMap.put(7, KEYCODE_7);
        indexToKeyCodeMap.put(8, KEYCODE_8);
        indexToKeyCodeMap.put(9, KEYCODE_9);
        // key code used for the "00" button
        indexToKeyCodeMap.put(10, 197);
        INDEX_TO_KEY_CODE = Collections.unmodifiableMap(indexToKeyCodeMap);

        Map<Integer, Integer> keyCodeToValue = new HashMap<Integer, Integer>();

        keyCodeToValue.put(KEYCODE_0, 0);
        keyCodeToValue.put(KEYCODE_1, 1);
        keyCodeToValue.put(KEYCODE_2, 2);
        keyCodeToValue.put(KEYCODE_3, 3);
        keyCodeToValue.put(KEYCODE_4, 4);
        keyCodeToValue.put(KEYCODE_5, 5);
        keyCodeToValue.put(KEYCODE_6, 6);
        keyCodeToValue.put(KEYCODE_7, 7);
        keyCodeToValue.put(KEYCODE_8, 8);
        keyCodeToValue.put(KEYCODE_9, 9);
        // Key code 197 maps back to value 10, the "00" button, so the two maps are inverses over
        // indices 0 to 10.
        keyCodeToValue.put(197, 10);
        KEY_CODE_TO_VALUE_MAP = Collections.unmodifiableMap(keyCodeToValue);
    }

    /*
    initializing keyboard is not needed
     */
    private KeyboardHelper() {
    }

    /**
     * Create Array with the values which are later used to properly arrange keyboard (shuffling)
     *
     * @param size      size of array to create
     * @param isShuffle boolean which determines whether to shuffle array or not
     * @return Shuffled or normal array of numbers
     */
    static int[] createArray(int size, boolean isShuffle) {
        // Returns a permutation of 0 to size-1. Size 0 gives an empty array, and a negative size
        // throws from the ArrayList constructor.
        List<Integer> idsList = new ArrayList<Integer>(size);

        for (int i = 0; i < size; i++) {
            idsList.add(i);
        }

        if (isShuffle) {
            // SecureRandom is used so the button layout does not follow a predictable seed.
            Collections.shuffle(idsList, new SecureRandom());
        }

        int[] idsArray = new int[size];

        for (int i = 0; i < idsArray.length; i++) {
            idsArray[i] = idsList.get(i);
        }

        return idsArray;
    }

    /**
     * Arranging the keyboard so it is either randomized or stable and giving it the buttons attributes
     */
    public static void arrangeKeyboard(View.OnClickListener clickListener, int numberOfButtons, View topView, boolean randomizeKeyboard) {
        // numberOfButtons is both the button count and the permutation length. 10 uses the digit
        // buttons only, and any other value uses the 11 ids including Pin10. A count above 11
        // overruns buttonIds.
        int[] buttonValues = createArray(numberOfButtons, randomizeKeyboard);
        int[] buttonIds;
        if (numberOfButtons == 10) {
            buttonIds = new int[]{
                    R.id.Pin0, R.id.Pin1, R.id.Pin2, R.id.Pin3, R.id.Pin4,
                    R.id.Pin5, R.id.Pin6, R.id.Pin7, R.id.Pin8, R.id.Pin9
            };
        } else {
            buttonIds = new int[]{
                    R.id.Pin0, R.id.Pin1, R.id.Pin2, R.id.Pin3, R.id.Pin4,
                    R.id.Pin5, R.id.Pin6, R.id.Pin7, R.id.Pin8, R.id.Pin9, R.id.Pin10
            };
        }

        for (int i = 0; i < numberOfButtons; i++) {
            Button btn = topView.findViewById(buttonIds[i]);
            int btnValue = buttonValues[i];
            // Value 10 is shown as "00" and, through INDEX_TO_KEY_CODE, carries key code 197.
            String btnValueString = (btnValue == 10) ? "00" : String.valueOf(btnValue);
            btn.setText(btnValueString);
            Integer keyCode = INDEX_TO_KEY_CODE.get(btnValue);
            // The tag holds the key code of the shown value, not the button position, so with
            // shuffling it can be mapped back through KEY_CODE_TO_VALUE_MAP.
            btn.setTag(keyCode);
            // The description is the raw value, so the "00" button reads "10".
            btn.setContentDescription(String.valueOf(btnValue));
            btn.setOnClickListener(clickListener);
        }
    }
}
