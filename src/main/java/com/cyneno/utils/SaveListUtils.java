/*
 * Serializes a bean into one flat JSON object by reflection. It reads each instance field declared
 * on the bean's own class through a public get-prefixed getter and writes every non-null value as
 * a string. A second method wraps that object in a one-element array.
 */
package com.cyneno.utils;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * ClassName SaveListUtils
 * Description 把im数据包bean转成json(ImJsonUtils.parseImPacket读取的格式)
 */
public class SaveListUtils {

	/**
	 * bean to json: 取bean本类声明的每个属性(不含静态属性和继承的Packet属性)，
	 * 用它的getter取值，以属性名为key。值为null的属性不输出。
	 */
	public static String objTojson(Object bean) throws IOException,
			IllegalAccessException, InvocationTargetException {
		StringWriter sw = new StringWriter();
		JsonWriter writer = new JsonWriter(sw);
		writer.beginObject();
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			String name = field.getName();
			Method getter;
			try {
				// getMethod finds public getters, inherited ones too; a field with no such getter,
				// such as a boolean with only an is-getter, is skipped.
				getter = bean.getClass().getMethod(
						"get" + name.substring(0, 1).toUpperCase() + name.substring(1));
			} catch (NoSuchMethodException e) {
				continue;
			}
			Object value = getter.invoke(bean);
			if (value != null) {
				// Every value becomes a JSON string: an int 5 is written as "5".
				writer.name(name).value(String.valueOf(value));
			}
		}
		writer.endObject();
		writer.close();
		return sw.toString();
	}

	/**
	 * 把一个json对象包成数组 [{...}]
	 */
	public static String jsontoarr(String json) {
		// For example {"a":"1"} becomes [{"a":"1"}]; the text is not parsed or checked.
		return "[" + json + "]";
	}
}
