/*
 * Converts integers and CSS-style rgb()/rgba() strings into uppercase hexadecimal color text.
 * getTextColor strips the function wrapper, splits the comma-separated parts and passes red, green
 * and blue to convertRGBToHex, which builds a "#RRGGBB" string.
 */
package cn.com.jalranix.list.utils;

public class ColorUtils {

    public static String toHex(int value, int len) {
        // Formats as eight zero-padded uppercase hex digits, with negatives in two's complement,
        // then keeps the last len digits; e.g. value 255 and len 2 give "000000FF" and then "FF".
        // A len above 8 or below 0 makes substring throw, and the catch returns "".
        String vs = String.format("%08X", value);
        try {
            return vs.substring(vs.length() - len);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getTextColor(String color) {
        color = color.trim();
        if (color.indexOf("rgba") > -1) {  //判断是不是rgba
            // "rgba(" is five characters, so "rgba(10, 20, 30, 0.5)" becomes "10, 20, 30, 0.5";
            // the rgb test below then no longer matches.
            color = color.substring(5, color.length() - 1); //截取
        }
        if (color.indexOf("rgb") > -1) { //判断是不是rgb
            color = color.substring(4, color.length() - 1); //截取
        }
        String[] rgbs = color.split(",");
        String r = null;
        String g = null;
        String b = null;
        String a = null;
        for (int i = 0; i < rgbs.length; i++) {
            if (i == 0) {
                r = rgbs[i].trim();
            } else if (i == 1) {
                g = rgbs[i].trim();
            } else if (i == 2) {
                b = rgbs[i].trim();
            } else if (i == 3) {
                a = rgbs[i].trim();
            }
        }
        // Input with fewer than three parts, such as "#FFF", returns "". Parts that are not
        // integers make parseInt throw NumberFormatException.
        if (r == null || g == null || b == null) {
            return "";
        }
        return convertRGBToHex(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)).toUpperCase();
    }

    public static String convertRGBToHex(int r, int g, int b) {
        // Each channel is split into a high and a low digit with /16 and %16, each mapped to 0–9
        // or A–F; e.g. 171 gives 10 and 11, so "AB". Inputs are expected in 0–255: 300 gives 18
        // and 12, producing "18C".
        int r0 = r / 16;
        int r1 = r % 16;
        String rth = r0 == 10 ? "A" : r0 == 11 ? "B" : r0 == 12 ? "C" : r0 == 13 ? "D" : r0 == 14 ? "E" : r0 == 15 ? "F" : String.valueOf(r0);
        String rfh = r1 == 10 ? "A" : r1 == 11 ? "B" : r1 == 12 ? "C" : r1 == 13 ? "D" : r1 == 14 ? "E" : r1 == 15 ? "F" : String.valueOf(r1);
        String r01 = rth + rfh;

        int g0 = g / 16;
        int g1 = g % 16;
        String gth = g0 == 10 ? "A" : g0 == 11 ? "B" : g0 == 12 ? "C" : g0 == 13 ? "D" : g0 == 14 ? "E" : g0 == 15 ? "F" : String.valueOf(g0);
        String gfh = g1 == 10 ? "A" : g1 == 11 ? "B" : g1 == 12 ? "C" : g1 == 13 ? "D" : g1 == 14 ? "E" : g1 == 15 ? "F" : String.valueOf(g1);
        String g01 = gth + gfh;

        int b0 = b / 16;
        int b1 = b % 16;
        String bth = b0 == 10 ? "A" : b0 == 11 ? "B" : b0 == 12 ? "C" : b0 == 13 ? "D" : b0 == 14 ? "E" : b0 == 15 ? "F" : String.valueOf(b0);
        String bfh = b1 == 10 ? "A" : b1 == 11 ? "B" : b1 == 12 ? "C" : b1 == 13 ? "D" : b1 == 14 ? "E" : b1 == 15 ? "F" : String.valueOf(b1);
        String b01 = bth + bfh;

        String color = "#" + r01 + g01 + b01;
        return color;
    }
}
