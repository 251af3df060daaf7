package components.base.version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import components.base.mapper.XMLMapper;

/**
 * A request to the update server and its answer, sent as Base64 encoded XML.
 */
@XmlRootElement
public class UpdateRequest
{
	public String productId;
	/** the kind of product asked about (1 the agent) */
	public int productType;
	public boolean autoRequest;

	public boolean success;
	public String resultMessage;
	public boolean updateAvailable;
	public boolean updateUseable;
	public String updateVersion;
	public String updateBuildno;
	public Date updateReleaseDate;
	public String updateFileName;
	public List<String> newProductExtKeys = new ArrayList<>();
	public List<String> newSupportKeys = new ArrayList<>();

	/** @return the request as Base64 encoded XML */
	public String toBase64() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLMapper.toXMLStream(this, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** @return the request read from Base64 encoded XML */
	public static UpdateRequest fromBase64(String data) throws Exception
	{
		byte[] xml = Base64.getMimeDecoder().decode(data.trim());
		return (UpdateRequest) XMLMapper.fromXMLStream(new ByteArrayInputStream(xml), UpdateRequest.class);
	}
}
