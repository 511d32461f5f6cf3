package com.ixsafen;
public class ImageUtils { public static String insertImageIntoGallery( android.content.ContentResolver cr, android.graphics.Bitmap b, String t, String d ) { return null; } }
