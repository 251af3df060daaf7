/*
 * Stand-in for the local agent on a PC (the program on a PC that reports the printers attached to it), plain HTTP on
 * port 8095 of a loopback address of its own, on the JDK's HttpServer.
 *
 *   java stubs/localagent/LocalAgent.java ADDRESS DATA_FILE       (e.g. 127.0.0.95 stubs/localagent/pc.txt)
 *
 * DATA_FILE, read again for every request: tab-separated lines, # starts a comment; the first line names the local
 * agent's fields and the second holds their values, the third names the printers' fields and each further line is one
 * printer. Values of digits only are written as JSON numbers, all others as strings.
 * - GET /localAgent/info: the local agent's fields as a JSON object.
 * - GET /localAgent/printers: the printers, a JSON object each, in an array.
 * - GET /localAgent/printerDetail?deviceInstanceID=ID: the printer with that deviceInstanceID, 404 when none has it.
 * The agent asks port 8095 of a local agent device's address (LocalAgentCore); its scan asks every address of its ranges
 * when NetworkConfig autoScanLocalAgent is set, and takes the printers in as local agent devices.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LocalAgent
{
	static Path data;

	public static void main(String[] args) throws Exception
	{
		data = Paths.get(args[1]).toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], 8095), 0);
		server.createContext("/localAgent/", LocalAgent::answer);
		server.start();
		System.out.println("Local agent stand-in on http://" + args[0] + ":8095/localAgent/, data from " + data);
	}

	static void answer(HttpExchange ex) throws IOException
	{
		try (ex)
		{
			List<String[]> lines = new ArrayList<>();
			for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
				if (!line.isBlank() && !line.startsWith("#"))
					lines.add(line.split("\t", -1));
			String[] fields = lines.get(2);
			List<String[]> printers = lines.subList(3, lines.size());
			String path = ex.getRequestURI().getPath().substring("/localAgent/".length());
			String body = null;
			if (path.equals("info"))
				body = object(lines.get(0), lines.get(1));
			else if (path.equals("printers"))
				body = printers.stream().map(p -> object(fields, p)).collect(Collectors.joining(",", "[", "]"));
			else if (path.equals("printerDetail"))
			{
				int id = Arrays.asList(fields).indexOf("deviceInstanceID");
				String wanted = parameter(ex.getRequestURI().getRawQuery(), "deviceInstanceID");
				for (String[] p : printers)
					if (p[id].equals(wanted))
						body = object(fields, p);
			}
			if (body == null)
				ex.sendResponseHeaders(404, -1);
			else
			{
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().add("Content-Type", "application/json");
				ex.sendResponseHeaders(200, bytes.length);
				ex.getResponseBody().write(bytes);
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + ex.getResponseCode());
		}
	}

	/** @return the value of the parameter in the raw query, null when it is not there */
	static String parameter(String query, String name)
	{
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	/** @return a JSON object of the names and values */
	static String object(String[] names, String[] values)
	{
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < names.length; i++)
		{
			String value = i < values.length ? values[i] : "";
			json.append(i > 0 ? "," : "").append('"').append(names[i]).append("\":");
			json.append(value.matches("\\d+") ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
		}
		return json.append('}').toString();
	}
}
