/*
 * Holds a constant default splash ID and a shared, changeable current one.
 */
package com.selvora.qidiapp.data;

public  class DataManager {

    public  static  final  String SPLASH_DEFAULT_ID="1"; //默认的闪屏的ID

    public static  String splash_id="" ;//闪屏的ID


}
