package components.base.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import components.base.mapper.XMLMapper;

/**
 * The service links (name and web address) the server offers to the agent GUI, kept in an XML file.
 */
@XmlRootElement
public class AgentServiceLinkList
{
	public static class AgentServiceLink
	{
		public String name;
		public String url;
	}

	/**
	 * The list starts empty, so an instance that was never loaded has no null list.
	 */
	public List<AgentServiceLink> links = new ArrayList<>();

	/** @return the list read from the XML file, an empty list if the file does not exist */
	public static AgentServiceLinkList loadServiceLinkList(String fileName) throws Exception
	{
		// A missing file is not an error. It gives an empty list, and the first save creates the
		// file.
		if (!new File(fileName).exists()) return new AgentServiceLinkList();
		try (InputStream in = new FileInputStream(fileName))
		{
			return (AgentServiceLinkList) XMLMapper.fromXMLStream(in, AgentServiceLinkList.class);
		}
	}

	/** writes the list to the XML file */
	public void saveServiceLinkList(String fileName) throws IOException
	{
		XMLMapper.toXMLFileBuffered(this, fileName, 65536);
	}
}
