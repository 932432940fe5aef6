package com.ba.notify;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtil {

    public static Bitmap getBitmapByUrl(String notifyImg) {
        //http 开头
        if (notifyImg.startsWith("http://") || notifyImg.startsWith("https://")) {
            return getBitmapByNet(notifyImg);
        } else {
            //本地文件
            return getBitmapByFile(notifyImg);
        }
    }

    /**
     * 获取路径下的bitmap
     */
    public static Bitmap getBitmapByFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 获取网络资源bitmap
     */
    public static Bitmap getBitmapByNet(String path) {
        Bitmap bitmap = null;
        try {
            URL bitmapUrl = new URL(path);
            URLConnection conn = bitmapUrl.openConnection();
            // The length comes from the response's Content-Length header and is -1 when the server
            // does not send one.
            int length = conn.getContentLength();
            conn.connect();

            InputStream is = conn.getInputStream();
            //长度未知时使用默认缓冲区大小
            BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
            // decodeStream returns null when the bytes are not a decodable image, and that null is
            // returned unchanged.
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * 读取assets下的bitmap
     */
    public static Bitmap getBitmapFromAssets(Context context, String path) {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = assetManager.open(path);
            // The stream is opened relative to the assets folder, so path is written like
            // "img/a.png" with no leading "file:" prefix; a missing asset throws IOException and
            // yields null.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * base64转成图片
     */
    public static Bitmap tranBase64ToBitmap(String base64) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch turns
            // into a null result.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
