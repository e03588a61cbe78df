/*
 * Maps rectangle commands given in density-independent units onto a fixed projection resolution
 * and sends them to the server with offsets the user can tune. A single lazily built instance
 * reads the real display size, density and model once, then chooses the projection size and scale
 * factors and restores the saved x and width offsets. setCmdInfo stores the last command. The x
 * and width adjusters change an offset and resend that command through parameterScale and
 * SocketCmd, at most once per second. The y and height adjusters change only their field, which
 * parameterScale uses on its next run.
 */
package com.norretro.screen;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.norretro.manager.FileUtils;
import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.SkylabApplicaiton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenStrategy {
    private int xOffset = 0; //画面左右偏移量,向左为负值,向右为正值
    private int yOffset = 0; //画面上下偏移量,向上为负值,向下为正值
    private int widthOffset = 0; //画面宽度偏移量,变小为负值,变大为正值
    private int heightOffset = 0; //画面高度偏移量,变小为负值,变大为正值
    /**
     * Last command JSON set through setCmdInfo; screenAdjust rescales this same string each time,
     * so offsets build up only in the fields and never in the stored text.
     */
    private String cmdInfo;
    private int screenWidth;
    private int screenHeight;
    private float screenDpi;
    String deviceName;
    /**
     * Step in projection pixels that each adjust call adds to or takes from one offset.
     */
    private static final int OFFSET = 10;
    /**
     * Ratio of projection size to real display size per axis, fixed in the constructor; e.g. a
     * 1280x800 display gives 1920/1280 = 1.5 and 1080/800 = 1.35.
     */
    private double wScale;
    private double hScale;
    private int screenProjectionWidth;
    private int screenProjectionHeight;

    /**
     * Holder idiom: the instance is built on the first getInstance call, so
     * SkylabApplicaiton.appContext must already be set by then.
     */
    private static class ScreenStrategyHolder {
        private static final ScreenStrategy screenStrategy = new ScreenStrategy();
    }

    /**
     * Static, so the one-second throttle is shared by every instance; starting at 0 lets the first
     * call through.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    // this is the constructor to get the screenWidth and screenHeight
    public ScreenStrategy() {
        Context context = SkylabApplicaiton.appContext;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point WH = new Point();
        // getRealSize does not subtract system bars, so the scale covers the whole panel.
        wm.getDefaultDisplay().getRealSize(WH);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = WH.x;
        screenHeight = WH.y;
        ALog.i( " screenWidth info=" + screenWidth);
        ALog.i( " screenHeight info=" + screenHeight);
        screenDpi = dm.density;
        ALog.i(" screenDpi info=" + screenDpi);
        deviceName = Build.MODEL;
        // Only a real width of exactly 2560 keeps a 2560x1600 projection, giving scales of 1.0 on
        // a 2560x1600 panel; every other width maps onto 1920x1080.
        if (screenWidth == 2560) {
            screenProjectionWidth = 2560;
            screenProjectionHeight = 1600;
        } else {
            screenProjectionWidth = 1920;
            screenProjectionHeight = 1080;
        }
        ALog.i("info= screenProjectionWidth="+screenProjectionWidth + " screenProjectionHeight=" +screenProjectionHeight);
        wScale = ((screenProjectionWidth*1.0)/screenWidth);
        hScale = ((screenProjectionHeight)*1.0)/screenHeight;
        ALog.i("info= wscale="+wScale+" hscale="+ hScale);

        // Only the x and width offsets are stored, so y and height always start at 0. getInt
        // throws on a missing key after the earlier field was set, so a file holding only xOffset
        // restores that value and leaves widthOffset at 0.
        String offsetStr = FileUtils.jsonReadFile("offset.json", SkylabApplicaiton.appContext);
        if(offsetStr != null && !"".equals(offsetStr)){
            try {
                JSONObject offsetData = new JSONObject(offsetStr);
                xOffset = offsetData.getInt( "xOffset");
                widthOffset = offsetData.getInt("widthOffset");
                ALog.i( " offset="+ xOffset + " " +widthOffset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCmdInfo(String cmdInfo) {
        this.cmdInfo = cmdInfo;
    }

    // check again to avoid click too fast; true when enough time has passed since the last click
    // that was let through, so steady presses still resend once a second.
    private boolean isClickAllowed() {
        boolean flag = false;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
            lastClickTime = currentClickTime;
        }
        return flag;
    }


    public int getxOffset() {
        return xOffset;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public int getWidthOffset() {
        return widthOffset;
    }

    public void setWidthOffset(int widthOffset) {
        this.widthOffset = widthOffset;
    }

    public int getHeightOffset() {
        return heightOffset;
    }

    public void setHeightOffset(int heightOffset) {
        this.heightOffset = heightOffset;
    }

    /**
     * isJia true moves right by OFFSET and false moves left; the new offset is kept even when the
     * throttle drops the resend.
     */
    public void xOffsetAdjust(boolean isJia){
        if(isJia){
            xOffset += OFFSET;
        }else{
            xOffset -= OFFSET;
        }
        screenAdjust();
    }

    private void screenAdjust(){
        // A throttled call sends nothing; the offset already changed goes out with the next
        // allowed resend.
        if(isClickAllowed()) {
            if (cmdInfo != null) {
                JSONObject jsonObject = this.parameterScale(cmdInfo);
                if (jsonObject != null) {
                    try {
                        // These keys overwrite any id or cmd in the stored command, so what is
                        // sent is always a WebScreenCopy recover request.
                        jsonObject.put("id", "WebScreenCopy");
                        jsonObject.put("cmd", "recover");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (SocketCmd.getInstance() != null) {
                        SocketCmd.getInstance().sendCmd(jsonObject.toString());
                    }
                }
            }
        }
    }

    /**
     * Changes only the field; unlike xOffsetAdjust, nothing is resent here.
     */
    public void yOffsetAdjust(boolean isJia){
        if(isJia){
            yOffset += OFFSET;
        }else{
            yOffset -= OFFSET;
        }
    }

    public void widthAdjust(boolean isJia){
        if(isJia){
            widthOffset += OFFSET;
        }else{
            widthOffset -= OFFSET;
        }
        screenAdjust();
    }

    public void heightAdjust(boolean isJia){
        if(isJia){
            heightOffset += OFFSET;
        }else{
            heightOffset -= OFFSET;
        }
    }

    /**
     * Writes only xOffset and widthOffset, matching the two keys the constructor reads back.
     */
    public void saveOffsetData() {
            JSONObject offsetData = new JSONObject();
            try {
                offsetData.put("xOffset", xOffset);
                offsetData.put("widthOffset", widthOffset);
                FileUtils.jsonWriteFile(offsetData, "offset.json", SkylabApplicaiton.appContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    public void clearOffsetData(){
        xOffset = 0;
        yOffset = 0;
        widthOffset = 0;
        heightOffset = 0;
        // Fields are reset before the delete, so the live state is zero whether or not the file
        // exists.
        String filePath = SkylabApplicaiton.appContext.getApplicationContext().getFilesDir().getAbsolutePath();
        File file = new File(filePath + "/offset.json");
        if(file.exists()){
            file.delete();
        }
    }

    public int getScreenProjectionWidth() {
        ALog.i( "info=" + screenProjectionWidth);
        return screenProjectionWidth;
    }

    public int getScreenProjectionHeight(){
        ALog.i( "info=" + screenProjectionHeight);
        return screenProjectionHeight;
    }

    public static ScreenStrategy getInstance() {
        return ScreenStrategyHolder.screenStrategy;
    }

    /**
     * Returns the input object with x, y, width and height replaced by projection pixels, or null
     * if the string is not JSON or lacks any of those integer keys. Each value is dp times density
     * times axis scale, truncated, plus its offset, and floored at 0. Example: x=100, density 2,
     * wScale 1.5, xOffset -20 gives 300 - 20 = 280, while xOffset -400 gives 0. Other keys pass
     * through unchanged.
     */
    public JSONObject parameterScale(String jsonString) {
        JSONObject cmdObject = null;
        try {
            cmdObject = new JSONObject(jsonString);
            int screenX = (int) (cmdObject.getInt("x") * this.screenDpi * this.wScale);
            int screenY = (int) (cmdObject.getInt("y") * this.screenDpi * this.hScale);
            int screenWidth;
            int screenHeight;

            // On model C1S the width is multiplied only by density and not by wScale, while the
            // height still uses hScale.
            if(deviceName.equalsIgnoreCase("C1S")){
                screenWidth = (int) (cmdObject.getInt("width") * this.screenDpi);
                screenHeight = (int) (cmdObject.getInt("height") * this.screenDpi * this.hScale);
            }else{
                 screenWidth = (int) (cmdObject.getInt("width") * this.screenDpi * this.wScale);
                 screenHeight = (int) (cmdObject.getInt("height") * this.screenDpi * this.hScale);
            }

            cmdObject.put("x", (screenX + this.xOffset)<0?0:screenX + this.xOffset);
            cmdObject.put("y", (screenY + this.yOffset)<0?0:screenY + this.yOffset);
            cmdObject.put("width", (screenWidth + this.widthOffset)<0?0:screenWidth + this.widthOffset);
            cmdObject.put("height", (screenHeight + this.heightOffset)<0?0:screenHeight + this.heightOffset);

            ALog.i("tran info=" + cmdObject);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return cmdObject;
    }

}
