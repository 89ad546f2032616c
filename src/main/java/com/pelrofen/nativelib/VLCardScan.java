/*
 * Java binding to a native card-recognition library, which the static block loads when the class
 * is first used. The static native methods take a camera frame in YUV420sp layout with its width
 * and height, and either report a detected size or fill a caller-supplied Result. Result holds
 * parallel per-line arrays: a type code, the text, an axis-aligned box and four corner points. Its
 * lookup methods search those arrays by one of the ITEM_ type codes. The ITEM_ and CARD_ constants
 * are the codes compared against Result.lineType and Result.type.
 */
package com.pelrofen.nativelib;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.Arrays;

public class VLCardScan {

    static {
        // If the shared library cannot be found, class initialization fails with
        // UnsatisfiedLinkError, so no method of this class can be used.
        System.loadLibrary("VLCardScan");
    }

    public static final int ITEM_ID_NUMBER = 0;

    public static final int ITEM_NAME = 1;

    public static final int ITEM_SEX = 2;

    public static final int ITEM_PEOPLE = 3;

    public static final int ITEM_BIRTHDAY = 4;

    public static final int ITEM_ADDRESS = 5;

    public static final int ITEM_VALIDITY = 7;

    public static final int ITEM_ISSUE_PLACE = 14;

    public static final int ITEM_ID_CARD_HEAD = 30;

    public static final int ITEM_DRIVETYPE = 17;

    public static final int ITEM_ISSUE_DATE = 6;

    public static final int ITEM_EXPIRE_DATE = 8;

    public static final int ITEM_VALID_DATE = 31;

    public static final int ITEM_DRIVER_LICENSE_MAIN_NATIONALITY = 46;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM = 37;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_VEHICLE_TYPE = 38;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_OWNER = 39;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_USER_CHARACTER = 40;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_MODEL = 41;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_VIN = 42;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_ENGINE_NO = 43;

    public static final int ITEM_VEHICLE_LICENSE_MAIN_REGISTER_DATE = 44;

    /**
     * Has the same value, 6, as ITEM_ISSUE_DATE, so a line of that type cannot be told apart from
     * an ID-card issue date by lineType alone.
     */
    public static final int ITEM_VEHICLE_LICENSE_MAIN_ISSUE_DATE = 6;

    public static final int CARD_IC_SECOND = 0;
    public static final int CARD_IC_COVER = 2;
    public static final int CARD_CHS_VEHICLE_LICENSE_MAIN = 21;
    public static final int CARD_CHS_DRIVER_LICENSE_MAIN = 22;

    /**
     * A negative return code that BaseSDK still treats as a usable result, unlike other
     * non-positive codes.
     */
    public static final int ERROR_PRINTED_CARD_NOT_SUPPORT = -7;

    public static native int InitEngine(Context context, String path);

    public static native int DetectCard(byte[] image_in_YUV420sp, int width,
                                        int height, int left, int top, int right, int bottom, int[] out_size);

    public static int DetectCard(byte[] yuv420sp, int width, int height, int[] out_size) {
        // Passes -1 for each of left, top, right and bottom when the caller gives no region.
        return DetectCard(yuv420sp, width, height, -1, -1, -1, -1, out_size);
    }

    public static native int RecognizeCardPreview(byte[] image_in_YUV420sp,
                                                  int width, int height, Result result);

    public static native int RecognizeCard(byte[] image_in_YUV420sp, int width,
                                           int height, Result result);

    public static native int ProcessImagePreview(byte[] image_in_YUV420sp,
                                                 int width, int height, Result result);

    public static native int ProcessImage(byte[] image_in_YUV420sp, int width,
                                          int height, Result result);

    public static native String GetVersion();

    public static native int ReleaseMemory();

    public static class Result {

        public static final int MAX_LINE_IN_CARD = 32;
        public static final int MAX_CHAR_IN_LINE_CARD = 240;
        public int type;
        public String cardType;
        public int linesNum;
        public int[] lineType;
        public String[] lineTypeStr;
        public String[] lineText;
        public int[] linePos;//left top width height
        public int[] lineOriginalPos;//four corner points (x, y) per line
        public int rotateAngle;
        public byte[] processedImage;
        public int newWidth;
        public int newHeight;
        public byte[] textMark;
        public int headWidth;
        public int headHeight;
        public int headLeft;
        public int headTop;
        public int[] successFlag;
        public int isCompleteCard;

        /**
         * Each array gets one slot per possible line, 32 in all; linePos holds 4 ints per line
         * (128) and lineOriginalPos holds 8 (256). linesNum starts at 0, so every lookup returns
         * null or false until the arrays are filled.
         */
        public Result() {
            lineType = new int[MAX_LINE_IN_CARD];
            lineTypeStr = new String[MAX_LINE_IN_CARD];
            lineText = new String[MAX_LINE_IN_CARD];
            textMark = new byte[MAX_LINE_IN_CARD];
            linePos = new int[MAX_LINE_IN_CARD * 4];
            lineOriginalPos = new int[MAX_LINE_IN_CARD * 8];
            successFlag = new int[MAX_LINE_IN_CARD];
        }

        public int getCardType() {
            return type;
        }

        @Override
        public String toString() {
            return "Result [type=" + type + ", cardType=" + cardType
                    + ", linesNum=" + linesNum + ", lineType="
                    + Arrays.toString(lineType) + ", lineTypeStr="
                    + Arrays.toString(lineTypeStr) + ", lineText="
                    + Arrays.toString(lineText) + ", linePos="
                    + Arrays.toString(linePos) + "]";
        }

        /**
         * Only the first linesNum slots are scanned and the first line with a matching type wins;
         * a field split over several lines returns just its first part, and a missing type gives
         * null.
         */
        public String getItemString(int item) {
            for (int i = 0; i < linesNum; i++) {
                if (lineType[i] == item) {
                    return lineText[i];
                }
            }
            return null;
        }

        /**
         * Converts the left, top, width, height quadruple into Rect edges; for example 10, 20,
         * 100, 30 gives Rect(10, 20, 110, 50).
         */
        public Rect getItemPos(int item) {
            for (int i = 0; i < linesNum; i++) {
                if (lineType[i] == item) {
                    return new Rect(linePos[i * 4], linePos[i * 4 + 1],
                            linePos[i * 4] + linePos[i * 4 + 2],
                            linePos[i * 4 + 1] + linePos[i * 4 + 3]);
                }
            }
            return null;
        }

        /**
         * Copies the eight corner values of the first matching line into a new array before
         * reordering it, so rotate180 never changes lineOriginalPos itself.
         */
        public int[] getItemOriginalPos(int item) {
            for (int i = 0; i < linesNum; i++) {
                if (lineType[i] == item) {
                    int[] pos = new int[8];
                    for (int j = 0; j < 8; j++) {
                        pos[j] = lineOriginalPos[i * 8 + j];
                    }
                    rotate180(pos);
                    return pos;
                }
            }
            return null;
        }

        /**
         * Only the first line of the requested type decides the answer; the break stops later
         * lines of that type from turning a 0 flag into true.
         */
        public boolean GetItemSuccess(int item) {
            for (int i = 0; i < linesNum; i++) {
                if (lineType[i] == item) {
                    if (successFlag[i] == 1) {
                        return true;
                    }
                    break;
                }
            }
            return false;
        }

        /**
         * Scans all 32 slots rather than only linesNum, so text left in a slot beyond linesNum
         * still makes the result non-empty.
         */
        public boolean isEmpty() {
            if (lineText != null) {
                for (String text : lineText) {
                    if (!TextUtils.isEmpty(text)) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }

        // swaps opposite corners when the card was recognized upside down
        void rotate180(int[] points) {
            // Any angle other than 180 leaves the points unchanged. At 180, corner 0 swaps with
            // corner 2 and corner 1 swaps with corner 3; for example (0,0),(10,0),(10,5),(0,5)
            // becomes (10,5),(0,5),(0,0),(10,0).
            if (this.rotateAngle == 180) {
                int x = points[0];
                int y = points[1];
                points[0] = points[4];
                points[1] = points[5];
                points[4] = x;
                points[5] = y;

                x = points[2];
                y = points[3];
                points[2] = points[6];
                points[3] = points[7];
                points[6] = x;
                points[7] = y;
            }
        }
    }
}
