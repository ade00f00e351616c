package com.drameria.filejiami.util;

import android.content.Context;
import android.util.Log;

import com.drameria.filejiami.fileutils.Joke;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析笑话
 */
public class JokeXmlOpUtil extends DefaultHandler {
	private String title = "";
	private String content = "";
	private int contentLen = 0; //每条笑话长度标志
	private String tag = "";// 用于当前节点标志

	private static final String TAG = "WH";

	// xml
	static final String XML_JOKE = "joke";
	static final String XML_TEXT = "text";
	static final String XML_TITLE = "title";
	static final String XML_ID = "id";
	
	/**
	 * DOM方法
	 */
	public static void domParse(InputStream xmlrReader,Context context) {
		if (xmlrReader != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(xmlrReader);
				Element root = doc.getDocumentElement();
				NodeList items = root.getElementsByTagName(XML_JOKE);
				
				if (items != null) {
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						NodeList properties = item.getChildNodes();
						Joke text = new Joke();
						int length = 0;
						for (int j = 0; j < properties.getLength(); j++) {
							Node property = properties.item(j);
							String nodeName = property.getNodeName();
						
							if(nodeName.equals(XML_TITLE)){
								Log.i(TAG,"title===>"+property.getFirstChild().getNodeValue());
								text.setTitle(property.getFirstChild().getNodeValue());
							}
							if(nodeName.equals(XML_TEXT)){
								String content = property.getFirstChild().getNodeValue();
								text.setContent(content);
								length = content.length();
							}
							if (length < 130) {
								text.setTlength(ConstantUtil.LENGTH_DUAN);
							} else if (length < 450) {
								text.setTlength(ConstantUtil.LENGTH_ZHONG);
							} else {
								text.setTlength(ConstantUtil.LENGTH_CHANG);
							}
							text.setContentType(ConstantUtil.CONTENT_TYPE_TEXT);
							text.setStatus(ConstantUtil.STATUS_NORMAL);
						}
						if (text.getTlength()==ConstantUtil.LENGTH_DUAN) {
							DataBaseUtil.getInstanse(context).insertJoke(text);
						}
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "xmlrReader is null ===>");
		}
	}
	
	/**
	 * DOM方法，找不到指定id时返回最后解析的笑话
	 */
	public static Joke getJoke(String id,InputStream xmlrReader,Context context) {
		Joke text = null;
		if (xmlrReader != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(xmlrReader);
				Element root = doc.getDocumentElement();
				NodeList items = root.getElementsByTagName(XML_JOKE);
				
				if (items != null) {
					for (int i = 0; i < items.getLength(); i++) {
						Node item = items.item(i);
						NodeList properties = item.getChildNodes();
						text = new Joke();
						
						boolean hasJoke = false; // 解析到指定笑话的标志
						
						for (int j = 0; j < properties.getLength(); j++) {
							Node property = properties.item(j);
							String nodeName = property.getNodeName();

							if(nodeName.equals(XML_ID) && property.getFirstChild().getNodeValue().equals(id)){
								hasJoke = true;
							}
							
							if(nodeName.equals(XML_TITLE)){
								text.setTitle(property.getFirstChild().getNodeValue());
							}
							if(nodeName.equals(XML_TEXT)){
								String content = property.getFirstChild().getNodeValue();
								text.setContent(content);
							}

							text.setTlength(ConstantUtil.LENGTH_DUAN);
							text.setContentType(ConstantUtil.CONTENT_TYPE_TEXT);
							text.setStatus(ConstantUtil.STATUS_NORMAL);
						}
						
						if (hasJoke) { //找到笑话,返回
							return text;
						}
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "xmlrReader is null ===>");
		}
		return text;
	}

	/**
	 * 开始读某个节点时，自动调用此方法,
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		tag = localName;
	}

	/**
	 * 当读到某个节点的值时，自动调用此方法
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (tag.equals(XML_TITLE)) {
			title = new String(ch, start, length);
		}
		if (tag.equals(XML_TEXT)) {
			content = new String(ch, start, length);
			contentLen = length;
		}
	}

	/**
	 * 完成对一个节点的读取，此方法会自动被调用
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals(XML_JOKE)) {
			Log.i(TAG, title);
			Log.i(TAG, content);
		}
		tag = ""; // 标签读完后,设置标志为空
		super.endElement(uri, localName, qName);
	}
}
