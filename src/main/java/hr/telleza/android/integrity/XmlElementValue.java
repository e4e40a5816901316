/*
 * Holds the value of one XML element as a T. parse replaces the value with a fresh instance of the
 * value class. If that instance is an XmlElement, parsing is handed to it; if it is a String, the
 * element text is read. serialize writes the value back in the same two ways.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XmlElementValue<T> implements XmlElement {
  private Class<T> valueClass;
  private T value;

  private XmlElementValue(QName elementName, Class<T> valueType, Class placeholder, T defaultValue) {
    if (valueType == null || elementName == null) {
      throw new IllegalArgumentException();
    }
    value = defaultValue;
    valueClass = valueType;
  }

  public XmlElementValue(QName elementName, Class<T> valueType, T defaultValue) {
    this(elementName, valueType, Placeholder.class, defaultValue);
  }

  public final T getValue() {
    return value;
  }

  @Override
  public final XmlSerializer serialize(XmlSerializer serializer) throws IOException {
    if (value instanceof XmlElement) {
      ((XmlElement) value).serialize(serializer);
    } else {
      // Any other value is written as its toString text; a null value throws NullPointerException
      // here.
      serializer.text(value.toString());
    }
    return serializer;
  }

  @Override
  public final XmlElement parse(XmlPullParser parser) throws TokenException {
    try {
      int eventType = parser.getEventType();
      // valueClass needs a no-argument constructor. For String this gives "", which stays the
      // value if no text follows.
      value = valueClass.newInstance();
      if (value instanceof XmlElement) {
        ((XmlElement) value).parse(parser);
      } else if (value instanceof String) {
        if (eventType == XmlPullParser.TEXT) {
          value = (T) parser.getText();
        } else if (parser.next() == XmlPullParser.TEXT) {
          value = (T) parser.getText();
        }
      }
    } catch (XmlPullParserException e) {
      throw new TokenException(0, e);
    } catch (IOException | RuntimeException e) {
      throw new TokenException(0, e);
    } catch (InstantiationException e) {
      throw new TokenException(0, e);
    } catch (IllegalAccessException e) {
      throw new TokenException(0, e);
    }
    return this;
  }

  public static final class Placeholder { }
}
