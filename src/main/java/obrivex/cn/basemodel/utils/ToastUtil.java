/*
 * Declares an empty utility class with no members.
 */
package obrivex.cn.basemodel.utils;

public class ToastUtil {}
