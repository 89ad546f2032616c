/*
 * Runs the native preview recognizer on one YUV420sp frame and, for the main page of a vehicle
 * licence, turns its lines into a ResultData holding each field's text and corner points. When an
 * output directory is given, it also saves the full frame and a processed crop as JPEG files and
 * records their paths. It returns null when the engine result is rejected or empty, and also when
 * the card is of any other type.
 */
package com.pelrofen.vlcardscansdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelrofen.nativelib.VLCardScan;

public class BaseSDK extends SDK {

    @Override
    protected ResultData recognize(byte[] data, int width, int height,
                                   String outputDirPath) {
        ResultData resultData = null;
        VLCardScan.Result engineResult = new VLCardScan.Result();

        int engineRet = VLCardScan.RecognizeCardPreview(data, width, height, engineResult);
        // Accepts a positive code, or the printed-card code, only when at least one line slot has
        // text; otherwise resultData stays null and null is returned.
        if ((engineRet > 0 || engineRet == VLCardScan.ERROR_PRINTED_CARD_NOT_SUPPORT) && !engineResult.isEmpty()) {
            resultData = new ResultData();
            // only the main page of the vehicle licence is handled
            if (engineResult.getCardType() == VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN) {
                int resultNum = engineResult.linesNum;
                for (int i = 0; i < resultNum; i++) {
                    int type = engineResult.lineType[i];
                    String resultString = engineResult.lineText[i];
                    // A field that wraps onto more lines of the same type joins their text in
                    // order and keeps the corners of its first line.
                    for (int j = i - 1; j >= 0; j--) {
                        if (engineResult.lineType[j] == type) {
                            resultString = engineResult.lineText[j] + resultString;
                        }
                    }
                    int[] lineOriginalPos = engineResult.getItemOriginalPos(type);
                    // Every line of a type calls its setter again, so the last line of that type
                    // writes the full joined text; for lines A, B, C of one type, the pass for C
                    // builds A+B+C.
                    switch (type) {
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM:
                            resultData.setPlateNo(resultString);
                            resultData.setPlateNoPos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VEHICLE_TYPE:
                            resultData.setType(resultString);
                            resultData.setTypePos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_OWNER:
                            resultData.setOwner(resultString);
                            resultData.setOwnerPos(lineOriginalPos);
                            break;
                        // Reuses the general address code for the licence owner's address line.
                        case VLCardScan.ITEM_ADDRESS:
                            resultData.setAddress(resultString);
                            resultData.setAddressPos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_USER_CHARACTER:
                            resultData.setUseCharacter(resultString);
                            resultData.setUseCharacterPos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_MODEL:
                            resultData.setModel(resultString);
                            resultData.setModelPos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN:
                            resultData.setVin(resultString);
                            resultData.setVinPos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ENGINE_NO:
                            resultData.setEngineNo(resultString);
                            resultData.setEngineNoPos(lineOriginalPos);
                            break;
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_REGISTER_DATE:
                            resultData.setRegisterDate(resultString);
                            resultData.setRegisterDatePos(lineOriginalPos);
                            break;
                        // This case value is 6, so any line typed 6 lands here.
                        case VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ISSUE_DATE:
                            resultData.setIssueDate(resultString);
                            resultData.setIssueDatePos(lineOriginalPos);
                            break;
                        default:
                            break;
                    }
                }
                // yuvToBitmap and saveBitmap come from SDK; the rotation angle is recorded only
                // when this full frame is saved.
                Bitmap fullBitmap = yuvToBitmap(data, width, height);
                if (fullBitmap != null && !TextUtils.isEmpty(outputDirPath)) {
                    resultData.setAngel(engineResult.rotateAngle);
                    String fileName = getTimeString() + ".jpg";
                    String storagePicPath = saveBitmap(outputDirPath, fileName, fullBitmap);
                    resultData.setOriImagePath(storagePicPath);
                    // Recycling frees the pixel memory after saving, so the bitmap must not be
                    // used again.
                    fullBitmap.recycle();
                }

                // The crop is built from the same frame together with the engine result.
                Bitmap trimBitmap = processPreviewBitmap(data, width, height, engineResult);
                if (trimBitmap != null && !TextUtils.isEmpty(outputDirPath)) {
                    String fileName = getTimeString() + ".jpg";
                    String storagePicPath = saveBitmap(outputDirPath, fileName, trimBitmap);
                    resultData.setTrimImagePath(storagePicPath);
                    trimBitmap.recycle();
                }
            } else {
                // Discards the partly created ResultData for any card type other than the vehicle
                // licence main page.
                return null;
            }
        }
        return resultData;
    }
}
