/*
 * Holds the size, offset and close-button placement of a resize request, and converts it from a
 * JSON object and back into a JSON-like string. fromJson maps each customClosePosition name to a
 * ClosePosition constant and toString maps it back, so the two name lists must stay in step.
 */
package com.ixvonix.lib;

import java.util.Formatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResizeProperties implements AdOptions {
    public int width = 0;
    public int height = 0;
    public int closePosition = ClosePosition.TOP_RIGHT;// top-left, top-right, bottom-left, bottom-right, top-center, bottom-center, center;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean allowOffscreen = true;

    /**
     * Every key is read with a throwing getter, so a string that is not valid JSON, or that lacks
     * any of the six keys, returns null rather than a partial object.
     */
    public static ResizeProperties fromJson(String json) {
        try {
            JSONObject data = new JSONObject(json);
            ResizeProperties properties = new ResizeProperties();
            properties.width = data.getInt("width");
            properties.height = data.getInt("height");
            properties.offsetX = data.getInt("offsetX");
            properties.offsetY = data.getInt("offsetY");
            properties.allowOffscreen = data.getBoolean("allowOffscreen");
            String closePosition = data.getString("customClosePosition");
            // A name outside the seven listed, for example "left", leaves the field at its
            // TOP_RIGHT default.
            if (closePosition.equals("top-left")) {
                properties.closePosition = ClosePosition.TOP_LEFT;
            } else if (closePosition.equals("top-center")) {
                properties.closePosition = ClosePosition.TOP_CENTER;
            } else if (closePosition.equals("top-right")) {
                properties.closePosition = ClosePosition.TOP_RIGHT;
            } else if (closePosition.equals("center")) {
                properties.closePosition = ClosePosition.CENTER;
            } else if (closePosition.equals("bottom-left")) {
                properties.closePosition = ClosePosition.BOTTOM_LEFT;
            } else if (closePosition.equals("bottom-center")) {
                properties.closePosition = ClosePosition.BOTTOM_CENTER;
            } else if (closePosition.equals("bottom-right")) {
                properties.closePosition = ClosePosition.BOTTOM_RIGHT;
            }
            return properties;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Starts at top-right, so a closePosition that matches none of the cases is written as
        // top-right.
        String closePositionString = "top-right";
        switch (this.closePosition) {
            case ClosePosition.TOP_LEFT:
                closePositionString = "top-left";
                break;
            case ClosePosition.TOP_CENTER:
                closePositionString = "top-center";
                break;
            case ClosePosition.TOP_RIGHT:
                closePositionString = "top-right";
                break;
            case ClosePosition.CENTER:
                closePositionString = "center";
                break;
            case ClosePosition.BOTTOM_LEFT:
                closePositionString = "bottom-left";
                break;
            case ClosePosition.BOTTOM_CENTER:
                closePositionString = "bottom-center";
                break;
            case ClosePosition.BOTTOM_RIGHT:
                closePositionString = "bottom-right";
                break;
        }
        String allowOffscreenString = allowOffscreen ? "true" : "false";
        Formatter formatter = new Formatter(Locale.US);
        // The output has unquoted keys and a single-quoted position. For example, width 300,
        // height 250, TOP_LEFT, offsetX 10, offsetY 0 and allowOffscreen false give
        // {width:300,height:250,customClosePosition:'top-left',offsetX:10,offsetY:0,allowOffscreen:false}.
        // Locale.US keeps the digits ASCII in any device locale.
        formatter.format("{width:%d,height:%d,customClosePosition:'%s',offsetX:%d,offsetY:%d,allowOffscreen:%s}",
                width, height, closePositionString, offsetX, offsetY, allowOffscreenString);
        String json = formatter.toString();
        formatter.close();
        return json;
    }
}
