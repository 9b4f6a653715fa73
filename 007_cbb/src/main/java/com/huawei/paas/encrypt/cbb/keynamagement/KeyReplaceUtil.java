/*
 * Reads and rewrites one value in two kinds of configuration file: text files of
 * key-separator-value lines, and XML files where an element is picked by an attribute value. Text
 * files are read as UTF-8, one character at a time, and cut into lines at '\n'; each line is split
 * at its first separator. A rewrite builds the whole new content in memory and writes it back only
 * if some line changed. XML files are parsed into a DOM with DOCTYPE declarations and external
 * entities disabled, edited in memory and written out with indentation only when a value changed.
 * The read methods return null for a missing file or any failure, while the replace methods treat
 * a missing file or an unchanged value as success.
 */
package com.huawei.paas.encrypt.cbb.keynamagement;

import com.huawei.paas.encrypt.cbb.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KeyReplaceUtil {
    /**
     * Number of parts in a key/value pair produced by split; any other length means the line has
     * no separator.
     */
    private static final int TWO = 2;

    /**
     * 从XXX=YYY格式的文件中读取key相应的mcv值
     */
    public static String readPropertyFile(String path, char separator, String key) {
        File file = new File(path);
        // Only a plain existing file is read; a directory or missing path gives null.
        if (!file.isFile()) {
            return null;
        }
        return readFile(file, separator, key);
    }

    /**
     * 从XML文件中读取type=key对应的value
     */
    public static String readXMLFile(String path, String tag, String type, String key, String value) {
        Document doc = null;
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These features reject any DOCTYPE declaration and turn off external entities,
            // external DTD loading, XInclude and entity expansion before the file is parsed.
            String feature = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(feature, true);
            feature = "http://xml.org/sax/features/external-general-entities";
            dbf.setFeature(feature, false);
            feature = "http://xml.org/sax/features/external-parameter-entities";
            dbf.setFeature(feature, false);
            feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            dbf.setFeature(feature, false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            dbf.setValidating(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(file);
        } catch (ParserConfigurationException ex) {
            return null;
        } catch (SAXException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }

        // Parameters map in order onto tag, attribute name, attribute value to match, and name of
        // the attribute holding the value.
        return readFile(doc, tag, type, key, value);
    }

    /**
     * 将XXX=YYY格式的文件中，修改所有XXX（key）的mcv值为YYY为newmcv
     * @return 是否替换成功，文件不存在，或者当前文件不需要替换也返回true；失败的情况为异常
     */
    public static boolean replacePropertyFile(String path, char separator, String key, String newmcv) {
        File file = new File(path);
        // A missing file counts as success, so callers can list optional files.
        if (!file.isFile()) {
            return true;
        }

        StringBuilder sb = new StringBuilder();
        // sb receives the full rewritten content, with changed and unchanged lines alike; it is
        // used only when something changed. A read failure makes replaceFile report no change, so
        // the file is then left as it is.
        boolean isChanged = replaceFile(file, separator, key, newmcv, sb);
        if (isChanged) {
            return writeFile(file, sb);
        }

        return true;
    }

    private static boolean writeFile(File file, StringBuilder sb) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        boolean success = true;

        try {
            // Opening the stream truncates the file, so its old content is gone even if the write
            // below fails.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");

            int length = sb.length();
            char[] c = new char[length];
            sb.getChars(0, length, c, 0);
            osw.write(c, 0, length);
        } catch (IOException e1) {
            success = false;
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    success = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }

        return success;
    }

    private static boolean changeLine(StringBuilder line, char separator, String key, String newmcv,
        StringBuilder sb) {
        String item = line.toString();
        line.setLength(0);

        // The line is split untrimmed, so the key part keeps its spacing and trim is applied only
        // when comparing.
        String[] items = split(item, separator);
        // Example with separator '=' and key "mcv": "mcv = old" splits to "mcv " and " old", and
        // the trimmed key matches.
        if (items.length == TWO && items[0].trim().equals(key)) {
            //找到key，并且当前key的值不是源文件的值，修改为新文件值
            if (!items[1].trim().equals(newmcv)) {
                sb.append(items[0]);
                sb.append(separator);
                sb.append(newmcv);
                sb.append("\n");
                return true;
            }
        }

        //其他情况，保留原文件
        sb.append(item);
        sb.append("\n");
        return false;
    }

    private static boolean replaceFile(File file, char separator, String key, String newmcv, StringBuilder sb) {
        boolean isChanged = false;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        StringBuilder line = new StringBuilder();

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            int c;
            while ((c = isr.read()) != -1) {
                char cr = (char) c;
                if (cr == '\n') {
                    // changeLine is called before the || so it runs for every line; with the
                    // operands swapped, short-circuiting would skip appending all lines after the
                    // first change to sb.
                    isChanged = changeLine(line, separator, key, newmcv, sb) || isChanged;
                } else {
                    line.append(cr);
                }
            }

            //遍历到文件结尾，但是如果最后一行不是空行，那么也需要处理最后一行
            if (line.length() != 0) {
                isChanged = changeLine(line, separator, key, newmcv, sb) || isChanged;
            }

        } catch (IOException e) {
            // Any read error reports no change, so the caller never writes back content that was
            // only partly read.
            isChanged = false;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    isChanged = false;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    isChanged = false;
                }
            }
        }
        return isChanged;
    }

    private static String readFile(File file, char separator, String key) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        StringBuilder line = new StringBuilder();

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            int c;
            while ((c = isr.read()) != -1) {
                char cr = (char) c;
                if (cr == '\n') {
                    // The whole line is trimmed before splitting, so leading spaces before the key
                    // and trailing spaces after the value are ignored.
                    String item = line.toString().trim();
                    line.setLength(0);

                    String[] items = split(item, separator);
                    if (items.length == TWO && items[0].trim().equals(key)) {
                        // The first matching line wins; later lines with the same key are not
                        // looked at.
                        return items[1].trim();
                    }
                } else {
                    line.append(cr);
                }
            }

            if (line.length() != 0) {
                String item = line.toString().trim();

                String[] items = split(item, separator);
                if (items.length == TWO && items[0].trim().equals(key)) {
                    return items[1].trim();
                }
            }

        } catch (IOException e) {
            return null;
        } finally {
            CommonUtil.close(isr);
            CommonUtil.close(fis);
        }
        return null;
    }

    private static String[] split(String item, char separator) {
        // Only the first separator splits the line, so "a=b=c" gives "a" and "b=c". A line with no
        // separator, including an empty one, gives a one-element array.
        char[] items = item.toCharArray();
        String[] result = new String[TWO];
        for (int i = 0; i < items.length; i++) {
            if (items[i] == separator) {
                result[0] = item.substring(0, i);
                result[1] = item.substring(i + 1);
                return result;
            }
        }
        return new String[]{item};
    }

    /**
     * 将XML文件中，所有<XXX key="YYY" value="ZZZ">的value值修改为mcv
     * @return 是否替换成功(或者不需替换)
     */
    public static boolean replaceXMLFile(String path, String tag, String type, String key, String value, String mcv) {
        Document doc = null;
        File file = new File(path);
        if (!file.isFile()) {
            return true;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            String feature = "http://apache.org/xml/features/disallow-doctype-decl";
            dbf.setFeature(feature, true);
            feature = "http://xml.org/sax/features/external-general-entities";
            dbf.setFeature(feature, false);
            feature = "http://xml.org/sax/features/external-parameter-entities";
            dbf.setFeature(feature, false);
            feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            dbf.setFeature(feature, false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            dbf.setValidating(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(file);
        } catch (ParserConfigurationException ex) {
            // Unlike readXMLFile, a parse failure here reports failure rather than a missing
            // value.
            return false;
        } catch (SAXException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }

        // The DOM is changed in memory; the file is only touched when at least one value differs
        // from mcv.
        boolean isChanged = replaceFile(doc, tag, type, key, value, mcv);

        if (isChanged) {
            return writeFile(file, doc);
        }

        return true;
    }

    private static boolean replaceFile(Document doc, String tag, String keyName, String keyValue, String valueName,
        String mcv) {
        boolean isChanged = false;

        try {
            // Every element with this tag is checked, so all matching elements are updated, not
            // only the first.
            NodeList mcvList = doc.getElementsByTagName(tag);

            for (int i = 0; i < mcvList.getLength(); i++) {
                Node node = mcvList.item(i);
                NamedNodeMap attrs = node.getAttributes();
                if (attrs == null) {
                    continue;
                }

                Node key = attrs.getNamedItem(keyName);
                if (key != null && keyValue.equals(key.getNodeValue())) {
                    // If the element has no attribute named valueName, its text content is used as
                    // the value instead. For example, with mcv "new", <item name="k">old</item>
                    // becomes <item name="k">new</item> when keyName is "name" and keyValue is
                    // "k".
                    Node nodeValue = attrs.getNamedItem(valueName);
                    if (nodeValue != null) {
                        String oldMcv = nodeValue.getNodeValue();
                        if (!mcv.equals(oldMcv)) {
                            nodeValue.setNodeValue(mcv);
                            isChanged = true;
                        }
                    } else {
                        String oldMcv = node.getTextContent();
                        if (!mcv.equals(oldMcv)) {
                            node.setTextContent(mcv);
                            isChanged = true;
                        }
                    }
                }
            }

        } catch (DOMException e) {
            // A DOM error reports no change, so the caller does not save a document that may have
            // been only partly edited.
            isChanged = false;
        }
        return isChanged;
    }

    private static String readFile(Document doc, String tag, String keyName, String keyValue, String valueName) {

        try {
            NodeList mcvList = doc.getElementsByTagName(tag);

            for (int i = 0; i < mcvList.getLength(); i++) {
                Node mcv = mcvList.item(i);
                NamedNodeMap attrs = mcv.getAttributes();
                if (attrs == null) {
                    continue;
                }

                Node key = attrs.getNamedItem(keyName);
                // Returns the first element whose attribute matches, preferring the valueName
                // attribute over the text content, like replaceFile.
                if (key != null && keyValue.equals(key.getNodeValue())) {
                    Node nodeValue = attrs.getNamedItem(valueName);
                    if (nodeValue != null) {
                        return nodeValue.getNodeValue();
                    } else {
                        return mcv.getTextContent();
                    }
                }
            }

        } catch (DOMException e) {
            return null;
        }
        return null;
    }

    private static boolean writeFile(File file, Document doc) {
        boolean success = true;
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the file before the transformer writes the new
            // document.
            fos = new FileOutputStream(file);
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            // The serialized document replaces the original file, with the output indented.
            tf.setOutputProperty("indent", "yes");
            tf.transform(new DOMSource(doc), new StreamResult(fos));
        } catch (IOException e) {
            success = false;
        } catch (TransformerConfigurationException e) {
            success = false;
        } catch (TransformerFactoryConfigurationError e) {
            success = false;
        } catch (TransformerException e) {
            success = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * 文件拷贝
     */
    public static boolean copy(String src, String dest) {
        boolean success = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // dest is opened only after src opens, so a missing source leaves dest untouched; an
            // existing dest is truncated and overwritten.
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            byte[] buff = new byte[1024];
            int len = 0;
            // read returns up to 1024 bytes per call, and only the len bytes actually read are
            // written.
            while ((len = fis.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
        } catch (IOException e) {
            success = false;
        } finally {
            // Both streams are closed even after a failure, and a failed close also makes the copy
            // report false.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    success = false;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }

        return success;
    }
}
