// Stand-in for the catalog server, which can't be had here: on this machine it
// serves the catalog XML file it is given. ?q=QUERY answers <videos> with every
// <video> whose <video_name> holds QUERY, ignoring case; ?id=ID the one whose
// <video_id> is ID. MP4 files are not served.
package catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Catalog {

	public static HttpServer start(String file, int port) throws Exception {
		final Document catalog = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new File(file));
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String[] query = String.valueOf(
					exchange.getRequestURI().getRawQuery()).split("=", 2);
			boolean search = query[0].equals("q");
			String value = query.length < 2 ? "" : URLDecoder.decode(
					query[1], StandardCharsets.UTF_8);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try {
				Document doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
				Element videos = (Element) doc.appendChild(doc
						.createElement("videos"));
				NodeList list = catalog.getElementsByTagName("video");
				for (int i = 0; i < list.getLength(); i++) {
					Element video = (Element) list.item(i);
					String text = video.getElementsByTagName(
							search ? "video_name" : "video_id").item(0)
							.getTextContent();
					if (search ? text.toLowerCase().contains(
							value.toLowerCase()) : text.equals(value)) {
						videos.appendChild(doc.importNode(video, true));
					}
				}
				TransformerFactory.newInstance().newTransformer()
						.transform(new DOMSource(doc), new StreamResult(answer));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			exchange.sendResponseHeaders(200, answer.size());
			exchange.getResponseBody().write(answer.toByteArray());
			exchange.close();
		});
		server.start();
		return server;
	}
}
