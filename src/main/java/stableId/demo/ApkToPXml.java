/*
 * Reads an APK's package name and resource ID table by running a bundled aapt binary, then writes
 * public.txt, public.xml and ids.xml into an output directory so a later build can pin the same
 * resource IDs. main drives a fixed sequence: aaptDecodeApkName parses the "d badging" output for
 * the package name, and aaptDecodeApk turns "d resources" spec lines into a ResItem list.
 * makePublicTxt and makePXml serialize that list. makeIdsFile then re-reads the public.xml from
 * disk, so it must run after makePXml. Each aapt run gets its executable path from AAPT(), which
 * unpacks a platform-specific binary from the classpath.
 */
package stableId.demo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApkToPXml {

    /**
     * Names the environment variable AAPT() consults only when aaptPath yields a null or empty
     * path.
     */
    private static final String AAPT_HOME = "AAPT_HOME";

    private static final String VERSION = "1.0.1";

    /**
     * One parsed resource entry; id keeps the hex text exactly as aapt printed it and is written
     * unchanged to both output files.
     */
    public static class ResItem {
        // 类型
        public String type;
        // 名字
        public String name;
        // ID
        public String id;

        public ResItem(String type, String name, String id) {
            this.type = type;
            this.name = name;
            this.id = id;
        }

    }

    /*
     * 获取aapt的路径
     */
    public String aaptPath(String os) {
        InputStream inputStream = null;
        // os is the os.name system property; only the prefix is matched, so any name not starting
        // with Windows or Mac selects the linux binary.
        if (os.startsWith("Windows")) {
            inputStream = getClass().getClassLoader().getResourceAsStream("aapt/windows/aapt.exe");
        } else if (os.startsWith("Mac")) {
            inputStream = getClass().getClassLoader().getResourceAsStream("aapt/macos/aapt");
        } else {
            inputStream = getClass().getClassLoader().getResourceAsStream("aapt/linux/aapt");
        }
        File tempFile = null;
        try{
            // Each call writes a fresh temp copy of the bundled aapt. main calls AAPT() twice, so
            // two copies are made; both are deleted when the JVM exits.
            tempFile =File.createTempFile("prefix", "suffix");
            tempFile.deleteOnExit();
            OutputStream outputStream = new FileOutputStream(tempFile);
            int l ;
            byte[] tmp = new byte[1024];
            // If the classpath resource is absent, getResourceAsStream returns null and this read
            // throws NullPointerException, which the IOException catch below does not wrap.
            while ((l = inputStream.read(tmp)) > 0) {
                outputStream.write(tmp,0,l);
            }
            // The copied bytes are marked executable so ProcessBuilder can launch the temp file as
            // a program.
            tempFile.setExecutable(true);
            inputStream.close();
            outputStream.close();
        }catch (IOException e) {
            throw new RuntimeException("createTempFile IOException"+ e);
        }
        return tempFile.getAbsolutePath();
    }

    /*
     * 用aapt把apk的包名解析出来
     */
    private static String aaptDecodeApkName(String apkFilePath) {
        if (apkFilePath == null || apkFilePath.isEmpty()) {
            return null;
        }
        String aaptFilePath = AAPT();
        BufferedReader br;
        String pkgName = null;
        try {
            // stderr goes straight to this console, so only aapt's stdout is parsed; stdout is
            // read to the end before waitFor so the child cannot block on a full pipe.
            Process p = new ProcessBuilder(aaptFilePath, "d", "badging", apkFilePath)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // For a line like package: name='com.example' versionCode='1', the token
                // name='com.example' split on the quote gives [name=, com.example], and index 1 is
                // the package. If several package lines appear, the last one wins; if none
                // appears, null is returned.
                if (line.trim().startsWith("package")) {
                    String[] strings = line.trim().split(" ");
                    for (String s : strings) {
                        if (s.startsWith("name")) {
                            pkgName = s.split("'")[1];
                        }
                    }
                }
            }
            br.close();
            // The exit code is not inspected; a failing aapt run shows up only as a null package
            // name.
            p.waitFor();
        } catch (Exception e) {
            throw new RuntimeException("make resources map have problem"+ e);
        }
        System.out.println("解析包名完毕");
        return pkgName;
    }

    /*
     * 根据解析出来的resources列表生成public.txt
     */
    private static void makePublicTxt(List<ResItem> list, String parentFilePath, String packageName) {
        // The output directory must already exist, since FileWriter does not create parent
        // directories; an existing public.txt is overwritten.
        File file = new File(parentFilePath, PUBLIC_TXT);
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(file));
            // Each entry becomes one line such as com.example:string/app_name = 0x7f0b0001; a null
            // pkgName produces a literal null prefix.
            for (ResItem resItem : list) {
                // AAPT2编译使用，需要有包名
                pw.println(packageName + ":" + resItem.type + "/" + resItem.name + " = " + resItem.id);
            }
            pw.close();
            System.out.println(PUBLIC_TXT + "文件已生成：" + file.getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException("make " + PUBLIC_TXT + " have problem" + e);
        }
    }

    /*
     * 根据解析出来的resources列表生成public.xml
     */
    private static void makePXml(List<ResItem> list, String parentFilePath) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();
            document.setXmlStandalone(true);
            //创建根元素<resources>
            Element resourcesStore = document.createElement(RESOURCES);
            // Produces one public element per list entry, in aapt's order, with id, name and type
            // attributes.
            for (int i = 0; i < list.size(); i++) {
                ResItem resItem = list.get(i);
                Element element = document.createElement(PUBLIC);
                //元素<resources>下创建子元素
                resourcesStore.appendChild(element);
                // makeIdsFile later reads these attributes back by position, expecting name at
                // index 1 and type at index 2, which matches the id, name, type order.
                element.setAttribute(ID, resItem.id);
                element.setAttribute(NAME, resItem.name);
                element.setAttribute(TYPE, resItem.type);
            }
            //将根元素加入xml文档中
            document.appendChild(resourcesStore);
            //生成*.xml文件
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indent amount is set through the JDK transformer's own property key; without it
            // INDENT alone may add line breaks but no spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            File pXmlFile = new File(parentFilePath, PUBLIC_XML);
            transformer.transform(new DOMSource(document), new StreamResult(pXmlFile));
            System.out.println(PUBLIC_XML + "文件已生成：" + pXmlFile.getAbsolutePath());

        } catch (ParserConfigurationException | TransformerException e) {
            throw new RuntimeException("make " + PUBLIC_XML + " have problem" + e);
        }
    }

    /*
     * 用aapt把apk中的资源ID列表解析出来
     */
    private static List<ResItem> aaptDecodeApk(String apkFilePath) {
        if (apkFilePath == null || apkFilePath.isEmpty()) {
            return null;
        }
        String aaptFilePath = AAPT();
        List<ResItem> list = new ArrayList<>();
        BufferedReader br;
        try {
            Process p = new ProcessBuilder(aaptFilePath, "d", "resources", apkFilePath)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // A spec line such as spec resource 0x7f010000 com.example:anim/fade_in: flags=0x0
                // splits on spaces so strings[2] is the id. strings[3] split on colon gives
                // com.example and anim/fade_in, since the trailing empty part is dropped.
                // Splitting that on slash yields type anim and name fade_in.
                if (line.trim().startsWith("spec")) {
                    String[] strings = line.trim().split(" ");
                    list.add(new ResItem(strings[3].split(":")[1].split("/")[0],
                            strings[3].split(":")[1].split("/")[1],
                            strings[2]));
                }
            }
            br.close();
            p.waitFor();
            // This throw happens inside the try, so the catch below rewraps it and the message
            // ends up nested in a second RuntimeException.
            if (list.isEmpty()) {
                throw new RuntimeException("resources map is empty");
            }
        } catch (Exception e) {
            throw new RuntimeException("make resources map have problem"+ e);
        }
        System.out.println("解析出资源列表完毕");
        return list;
    }


    // 解析PXml，生成只有ids的xml文件
    private static final String PUBLIC = "public";
    private static final String ITEM = "item";
    private static final String PUBLIC_XML = "public.xml";
    private static final String PUBLIC_TXT = "public.txt";
    private static final String IDS_XML = "ids.xml";

    private static final String RESOURCES = "resources";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String ID = "id";

    private static void makeIdsFile(String parentFilePath) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document documentNew = builder.newDocument();
            documentNew.setXmlStandalone(true);
            //创建根元素<resources>
            Element resourcesStore = documentNew.createElement(RESOURCES);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE，避免解析外部实体
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            // Reads the file makePXml just wrote to the same directory, so calling this first
            // fails or uses a stale public.xml.
            File pXmlFile = new File(new File(parentFilePath), PUBLIC_XML);
            //解析xml文件成为一个document
            Document document = documentBuilder.parse(pXmlFile);
            //获取所有public节点
            NodeList nodes = document.getElementsByTagName(PUBLIC);
            for (int i = 0, length = nodes.getLength(); i < length; i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();
                // Attributes are taken by index, not by name; a public.xml whose public elements
                // have other attributes or another order would pick the wrong nodes.
                Node typeNode = attributes.item(2);
                //挑选type=id的，生成新的xml文件
                if (!typeNode.getNodeValue().equals(ID)) {
                    continue;
                }
                Element element = documentNew.createElement(ITEM);
                //元素<resources>下创建子元素
                resourcesStore.appendChild(element);
                element.setAttribute(NAME, attributes.item(1).getNodeValue());
                element.setAttribute(TYPE, ID);
            }
            //将根元素加入xml文档中
            documentNew.appendChild(resourcesStore);
            //生成*.xml文件
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            File idsXmlFile = new File(parentFilePath, IDS_XML);
            transformer.transform(new DOMSource(documentNew), new StreamResult(idsXmlFile));
            System.out.println(IDS_XML + "文件已生成：" + idsXmlFile.getAbsolutePath());
        } catch (IOException | ParserConfigurationException | TransformerException | SAXException e) {
            throw new RuntimeException("make " + IDS_XML + " have problem" + e);
        }

    }

    /**
     * Returns the executable to run; aaptPath is an instance method, so a throwaway instance is
     * created on every call.
     */
    private static String AAPT() {
        String OS = System.getProperty("os.name");
        ApkToPXml apkToPXml = new ApkToPXml();
        String aaptFilePath = apkToPXml.aaptPath(OS);
        if (aaptFilePath == null || aaptFilePath.length() == 0) {
            String aaptExe;
            if (OS.startsWith("Windows")) {
                aaptExe = "aapt.exe";
            } else {
                aaptExe = "aapt";
            }
            // The fallback builds AAPT_HOME/aapt or AAPT_HOME\aapt.exe and fails fast when the
            // variable is unset.
            String env = System.getenv(AAPT_HOME);
            if (env == null) {
                throw new RuntimeException("AAPT_HOME is null");
            }
            // Rewrites a leading /User/ to /Users/: for /User/me/sdk, substring(5) is /me/sdk,
            // giving /Users/me/sdk.
            if (env.startsWith("/User/")) {
                env = "/Users" + env.substring(5);
            }
            aaptFilePath = env + File.separator + aaptExe;
        }
        return aaptFilePath;
    }

    /**
     * args[0] is the APK path and args[1] the existing output directory; fewer than two arguments
     * throws ArrayIndexOutOfBoundsException before any aapt run.
     */
    public static void main(String[] args) {
        //apk file input
        String apkFilePath = args[0];
        //output directory
        String outputDirectory = args[1];
        //解析包名，用来生成public.txt
        String pkgName = aaptDecodeApkName(apkFilePath);
        // 1. 解析生成resources列表
        List<ResItem> list = aaptDecodeApk(apkFilePath);
        // 2. 生成public.txt
        makePublicTxt(list, outputDirectory, pkgName);
        // 3. 相当于 app-debug/demo/src/main/res/value/public.xml
        makePXml(list, outputDirectory);
        // 4. 相当于 app-debug/demo/src/main/res/value/ids.xml
        makeIdsFile(outputDirectory);

        // The closing messages only tell the user where to place the generated files; nothing is
        // copied automatically.
        System.out.println("其中public.xml和ids.xml覆盖res/value目录下对应的文件，用于AAPT编译的APP固定资源ID");

        System.out.println("其中public.txt放到工程的根目录下，用于AAPT2编译的APP固定资源ID。");
    }

}
