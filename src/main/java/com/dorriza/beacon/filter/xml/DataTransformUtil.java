/*
 * Converts between a flat Map and a dom4j Document whose root element is named data, with one
 * child element per entry. packetShell writes each key as an element name and each value's
 * toString() as its text. dePacket reads the root's direct children back, so every value returns
 * as a String.
 */
package com.dorriza.beacon.filter.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 集合与xml转换工具类(Map)
 */
public class DataTransformUtil {
	
	/**
	 * 数据包根目录
	 */
	public static final String DATA_PACKGE_ROOT = "data";
	
	/**
	 * 数据打包
	 * @param message
	 * @return
	 */
	public static Document packetShell( Map<String, Object> message){
		Document document = DocumentHelper.createDocument();
        
		Element dataElement = document.addElement(DATA_PACKGE_ROOT);
		for (String key : message.keySet()) {
			Element element = dataElement.addElement(key);
			// A null value throws NullPointerException here, and each key must be a legal XML
			// element name.
			element.addText(message.get(key).toString());
		}
		
		return document;
	}
	
	
	/**
	 * 数据解包
	 * @param document
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> dePacket(Document document) throws Exception{
		Element root = document.getRootElement();
		
		Map<String, Object> returnMap = new HashMap<String, Object>();
		
		for (Iterator<Element> it = root.elementIterator(); it.hasNext();) {
            Element node = it.next();
            
            // If two children share a name, only the last text is kept, and nested children are
            // not read.
            returnMap.put(node.getName(), node.getText());
		}
		
		return returnMap;
	}
	
}
