/*
 * Binds one pa:QPropertyID element, whose text body is kept in the content field.
 */
package br.com.selranix.certisigner.xades4j.policy;

import br.com.selranix.certisigner.util.Utilities;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ToAttributedValueConverter with "content" maps that field to the element's text and any other
 * field to attributes. This class has no other fields, so the element is plain text, as in
 * <pa:QPropertyID>value</pa:QPropertyID>.
 */
@XStreamAlias("pa:QPropertyID")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = {
  "content"})
public class QPropertyID {

  private static Logger logger = LoggerFactory.getLogger(QPropertyID.class);

  private String content;

  @SuppressWarnings("rawtypes")
  public QPropertyID() {
    super();
    if (logger.isTraceEnabled()) {
      try {
        Class clazz = new Object() {}.getClass();
        Class[] parameterTypes = clazz.getEnclosingConstructor().getParameterTypes();
        Utilities.printLogConstructor(logger, parameterTypes);
      } catch (Exception e) {
        // Ignore exception
      }
    }
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
