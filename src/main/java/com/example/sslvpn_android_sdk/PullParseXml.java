/*
 * Turns XML from the server into model objects using Android's pull parser. Each method walks
 * events to the end of the document. A record's opening tag creates a fresh object, and each known
 * child tag is read by stepping onto its text and storing it, with numbers parsed as int or long.
 * A record's closing tag either returns the single object (user, TAP info) or appends it to a list
 * (IP, shortcut, web resources). Unknown tags are skipped, and parse or IO errors make every
 * method return null.
 */
package com.example.sslvpn_android_sdk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullParseXml
{
	public PullParseXml()
	{
	}

	/**
	 * Returns the user at the first closing USER_INFO tag and ignores anything after it. It
	 * returns null if that tag never closes or parsing fails.
	 */
	public UserInfo parseUserInfo(InputStream input)
	{
		UserInfo user = null;
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			// The stream is decoded as UTF-8. It is not closed here, so the caller still owns it.
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if("USER_INFO".equals(parser.getName()))
						user = new UserInfo();
					else if("username".equals(parser.getName()))
					{
						// next() moves from the start tag onto its text, so getText() returns the
						// element's content. An empty element lands on its END_TAG instead, where
						// getText() returns null.
						parser.next();
						user.setUsername(parser.getText());
					}
					else if("group_name".equals(parser.getName()))
					{
						parser.next();
						user.setGroup_name(parser.getText());
					}
					else if ("password_level".equals(parser.getName()))
					{
						parser.next();
						// Non-numeric text throws NumberFormatException, which is not caught here
						// because only XML and IO exceptions are handled.
						user.setPassword_level(Integer.parseInt(parser.getText()));
					}
					else if ("en_chpwd".equals(parser.getName()))
                    {
                        parser.next();
                        user.setEn_chpwd(Integer.parseInt(parser.getText()));
                    }
                    else if ("phone".equals(parser.getName()))
                    {
                        parser.next();
                        user.setPhone(parser.getText());
                    }
					break;

				case XmlPullParser.END_TAG:
					if ("USER_INFO".equals(parser.getName()))
					{
						return user;
					}
					break;
				}

				// After a child read, this next() moves from the text to the child's end tag,
				// which END_TAG ignores unless it is the record tag.
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			LogTool.printStackTrace(e);
		}
		catch (IOException e)
		{
			LogTool.printStackTrace(e);
		}

		return null;
	}

	/**
	 * Each IP_RESES element becomes one Res_IP, kept in document order. The result is an empty
	 * list when there are none and null on a parse or IO error.
	 */
	public List<Res_IP> parseRes_IP(InputStream input)
	{
		List<Res_IP> ips = new ArrayList<Res_IP>();
		Res_IP ip = null;
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if("IP_RESES".equals(parser.getName()))
						ip = new Res_IP();
					else if("net".equals(parser.getName()))
					{
						parser.next();
						// Parsed as long, which holds unsigned 32-bit values up to 4294967295 that
						// int cannot.
						ip.setNet(Long.parseLong(parser.getText()));
					}
					else if("mask".equals(parser.getName()))
					{
						parser.next();
						ip.setMask(Long.parseLong(parser.getText()));
					}
					else if ("hide".equals(parser.getName()))
					{
						parser.next();
						ip.setHide(Long.parseLong(parser.getText()));
					}
					break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equals("IP_RESES"))
					{
						ips.add(ip);
						// Cleared so each record starts from a new object.
						ip = null;
					}
					break;
				}

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			LogTool.printStackTrace(e);
			return null;
		}
		catch (IOException e)
		{
			LogTool.printStackTrace(e);
			return null;
		}

		return ips;
	}

	/**
	 * Same pattern as parseRes_IP, with SHORTCUT_RESES as the record tag. The describe element is
	 * stored through setDescript.
	 */
	public List<Res_ShortCut> parseRes_ShortCut(InputStream input)
	{
		List<Res_ShortCut> shortcuts = new ArrayList<Res_ShortCut>();
		Res_ShortCut shortcut = null;
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if("SHORTCUT_RESES".equals(parser.getName()))
						shortcut = new Res_ShortCut();
					else if ("name".equals(parser.getName()))
					{
						parser.next();
						shortcut.setName(parser.getText());
					}
					else if ("describe".equals(parser.getName()))
					{
						parser.next();
						shortcut.setDescript(parser.getText());
					}
					else if ("shortcut".equals(parser.getName()))
                    {
                        // Tag names are compared case-sensitively, so this child "shortcut" never
                        // matches the record tag SHORTCUT_RESES.
                        parser.next();
                        shortcut.setShortcut(parser.getText());
                    }
					else if("net".equals(parser.getName()))
					{
						parser.next();
						shortcut.setNet(Long.parseLong(parser.getText()));
					}
					else if("mask".equals(parser.getName()))
					{
						parser.next();
						shortcut.setMask(Long.parseLong(parser.getText()));
					}
					else if ("hide".equals(parser.getName()))
					{
						parser.next();
						shortcut.setHide(Long.parseLong(parser.getText()));
					}
					break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equals("SHORTCUT_RESES"))
					{
						shortcuts.add(shortcut);
						shortcut = null;
					}
					break;
				}

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			LogTool.printStackTrace(e);
			return null;
		}
		catch (IOException e)
		{
			LogTool.printStackTrace(e);
			return null;
		}

		return shortcuts;
	}

	/**
	 * Same pattern, with WEB_RESES records holding name, describe and url text. It returns an
	 * empty list when there are none and null on error.
	 */
	public List<Res_Web> parseRes_Web(InputStream input)
	{
		List<Res_Web> res_webs = new ArrayList<Res_Web>();
		Res_Web re_web = null;
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if("WEB_RESES".equals(parser.getName()))
						re_web = new Res_Web();
					else if ("name".equals(parser.getName()))
					{
						parser.next();
						re_web.setName(parser.getText());
					}
					else if ("describe".equals(parser.getName()))
					{
						parser.next();
						re_web.setDescript(parser.getText());
					}
					else if ("url".equals(parser.getName()))
					{
						parser.next();
						re_web.setUrl(parser.getText());
					}
					break;

				case XmlPullParser.END_TAG:
					if(parser.getName().equals("WEB_RESES"))
					{
						res_webs.add(re_web);
						re_web = null;
					}
					break;
				}

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			LogTool.printStackTrace(e);
			return null;
		}
		catch (IOException e)
		{
			LogTool.printStackTrace(e);
			return null;
		}

		return res_webs;
	}

	/**
	 * Returns the object at the first closing TAP_INFO tag. vDNS fills the main DNS and sDNS the
	 * spare DNS, all as long values.
	 */
	public TapInfo parseTapInfo(InputStream input)
	{
		TapInfo tap = null;
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						if("TAP_INFO".equals(parser.getName()))
							tap = new TapInfo();
						else if ("vNet".equals(parser.getName()))
						{
							parser.next();
							tap.setNet(Long.parseLong(parser.getText()));
						}
						else if ("vMask".equals(parser.getName()))
						{
							parser.next();
							tap.setMask(Long.parseLong(parser.getText()));
						}
						else if("vGW".equals(parser.getName()))
						{
							parser.next();
							tap.setGW(Long.parseLong(parser.getText()));
						}
						else if("vDNS".equals(parser.getName()))
						{
							parser.next();
							tap.setMainDNS(Long.parseLong(parser.getText()));
						}
						else if("sDNS".equals(parser.getName()))
						{
							parser.next();
							tap.setSpareDNS(Long.parseLong(parser.getText()));
						}
						break;

					case XmlPullParser.END_TAG:
						if(parser.getName().equals("TAP_INFO"))
						{
							return tap;
						}
						break;
				}

				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			LogTool.printStackTrace(e);
		}
		catch (IOException e)
		{
			LogTool.printStackTrace(e);
		}

		// Reached on a parse or IO error, or when TAP_INFO never closes.
		return null;
	}
}
