/*
 * Three helpers drive the agent's REST API as the upload form and the download link do. upload
 * frames a multipart body by hand and fails the test unless the reply reports success. export
 * turns an export call's fileName into the downloaded text. models collects the listed Brother
 * model names. The test runs the agent twice on one temporary folder, and between the runs it
 * writes a truncated definition file that the second start must deal with.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.cipher.AESFile;
import components.common.configuration.ConfigBase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Device lists and model definitions as the GUI uses them, on the mono printer stand-in (snmpsimd on 127.0.0.101:1161,
 * its drum reports level -3 "some left"): a device list imported creates the printer and exports back; the supplies list
 * import gives its drum a part number; a model definition uploaded and copied is listed, translates the drum level of
 * the printer, and survives the check of the definition files at the next start, which removes a corrupted one.
 */
class DefinitionsTest
{
	private static final String HOST = "127.0.0.101";
	private static final ObjectMapper JSON = new ObjectMapper();
	@RegisterExtension
	static final AgentProcess.Printers printers = new AgentProcess.Printers(HOST);

	/** posts a file as the GUI's upload form does (field fileUpload) */
	private static JsonNode upload(AgentProcess agent, String path, String fileName, byte[] content) throws Exception
	{
		// The boundary carries the current nano time, so it is unlikely to occur inside the
		// uploaded bytes, which would end the part early.
		String boundary = "----defs" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The server reads the file from the part named fileUpload; the blank line made by the
		// second CRLF pair ends the part headers.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The leading CRLF ends the content, and the trailing "--" marks the last part.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(agent.base + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		// The reply is parsed as JSON; a failed upload then shows its path and full reply in the
		// assertion message.
		JsonNode result = JSON.readTree(agent.client.send(request, HttpResponse.BodyHandlers.ofString()).body());
		assertTrue(result.path("success").asBoolean(), path + ": " + result);
		return result;
	}

	/** the file an export wrote, fetched as the GUI does */
	private static String export(AgentProcess agent, String path) throws Exception
	{
		// The name is URL-encoded so any reserved characters in it stay inside the one fileName
		// parameter.
		return agent.get("/json/system/getFile?fileName=" + URLEncoder.encode(agent.json(path).path("fileName").asText(), StandardCharsets.UTF_8)).body();
	}

	private static List<String> models(AgentProcess agent) throws Exception
	{
		List<String> models = new ArrayList<>();
		// Each listed entry gives its name in the value field; the assertions expect them
		// upper-cased and in listing order.
		agent.json("/json/definition/getModels?manufacturer=Brother").path("data").forEach(m -> models.add(m.path("value").asText()));
		return models;
	}

	@Test
	void deviceListAndModelDefinition(@TempDir Path dir) throws Exception
	{
		AgentProcess agent = new AgentProcess(dir);
		// The SNMP setting is saved before the first start, so the agent already has it when the
		// device is first read.
		agent.saveSnmpSetting("mono");
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			// The list uses semicolons and CRLF line ends; its one row gives only the IP address
			// and Managed=true, and the reply counts one print device taken in.
			JsonNode imported = upload(agent, "/json/devices/importDeviceList", "devices.csv",
					("IP address;Host name;Serial number;Group;Managed;Delete\r\n" + HOST + ";;;;true;\r\n").getBytes(StandardCharsets.UTF_8));
			assertEquals(1, imported.path("data").path(0).path("printDevices").asInt(), imported.toString());
			JsonNode device = agent.json("/json/devices/printDevices?managed=true").path("data");
			assertEquals(1, device.size());
			String deviceId = device.path(0).path("deviceId").asText();
			String list = export(agent, "/json/devices/exportDeviceList?format=csv");
			// The leading CRLF ties the match to the start of a row, so it cannot match inside
			// another column.
			assertTrue(list.contains("\r\n127.0.0.101;127.0.0.101;127.0.0.101;00:11:22:33:44:B1;E78123A9N456789;"), list);
			// the exported list imported again finds the printer it holds
			upload(agent, "/json/devices/importDeviceList", "export.csv", list.getBytes(StandardCharsets.UTF_8));
			// Importing the exported list still gives one device, so an existing printer is
			// matched and not added twice.
			assertEquals(1, agent.json("/json/devices/printDevices").path("data").size());

			String parts = "Part no.;Description;Manufacturer;Model;Supply;Type;Color;Pages\r\n"
					+ "DR-3400;Drum unit;Brother;HL-L5100DN series;Drum Unit DR-3400;Drum;Unset;30000\r\n";
			upload(agent, "/json/devices/importSuppliesList", "parts.csv", parts.getBytes(StandardCharsets.UTF_8));
			String exported = export(agent, "/json/devices/exportSuppliesList?format=csv");
			// The imported row comes back unchanged, and no drum row for this model is left with
			// an empty part number and description.
			assertTrue(exported.contains(parts.split("\r\n")[1]) && !exported.contains(";;Brother;HL-L5100DN series;Drum Unit"), exported);

			String drum = "/json/devices/getDevice?deviceId=" + deviceId;
			// Before a definition translates it, the drum, second in the toner list, shows level
			// -1.
			assertEquals(-1, agent.json(drum).at("/data/0/printDevice/toners/1/tonerActualLevel").asInt());
			// tonerIndex counts from one, so index 2 is the drum at toners/1; its raw level -3
			// becomes 50 percent.
			String xml = "<modelDefinition><customTonerLevels><tonerIndex>2</tonerIndex><tonerLevelTranslation><level>-3</level><percent>50</percent>"
					+ "</tonerLevelTranslation></customTonerLevels><Manufacturer>Brother</Manufacturer><Model>HL-L5100DN series</Model></modelDefinition>";
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			// The stream is closed before toByteArray, so the encryption writes its last block
			// into the buffer.
			try (OutputStream out = AESFile.encryptOutputStream(file, ConfigBase.getKey()))
			{
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			upload(agent, "/json/definition/uploadModelFile", "HL-L5100DN.scmf", file.toByteArray());
			// Copying adds a second model under the same manufacturer; the spaces in the model
			// names are sent as %20.
			agent.json("/json/definition/copyDefinition?manufacturer=Brother&sourceModel=HL-L5100DN%20series&targetModel=HL-L5200DN%20series");
			assertEquals(List.of("HL-L5100DN SERIES", "HL-L5200DN SERIES"), models(agent));
			// The definition takes effect only when the device is read again.
			agent.json("/json/definition/updateDevice?deviceId=" + deviceId);
			assertEquals(50, agent.json(drum).at("/data/0/printDevice/toners/1/tonerActualLevel").asInt());
		}
		// The path is built from the temporary folder, so the file lands in the agent's
		// definitions folder between the two runs.
		Path broken = dir.resolve("definitions/BROTHER/BROKEN.scmf");
		Files.writeString(broken, "<modelDefinition>");
		try (AgentProcess a = agent.start())
		{
			agent.login("admin", "admin");
			assertEquals(List.of("HL-L5100DN SERIES", "HL-L5200DN SERIES"), models(agent));
			// The start check removed the broken file but kept the two valid definitions.
			assertFalse(Files.exists(broken));
		}
	}
}
