package components.base.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

import components.base.xml.XMLReaderFilter;

class XMLMapperTest
{
	@XmlRootElement
	public static class Bean
	{
		public String name;
		public int count;
		@XmlJavaTypeAdapter(TimestampAdapter.class)
		public Timestamp changed;
		public List<String> keys = new ArrayList<>();
	}

	@Test
	void beanRoundTrip() throws Exception
	{
		Bean bean = new Bean();
		bean.name = "Drucker ÄÖÜ <1>";
		bean.count = 7;
		bean.changed = Timestamp.valueOf("2024-05-06 07:08:09.123");
		bean.keys.add("k1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLMapper.toXMLStreamBuffered(bean, out, true);
		Bean back = (Bean) XMLMapper.fromXMLStream(new ByteArrayInputStream(out.toByteArray()), Bean.class);
		assertEquals(bean.name, back.name);
		assertEquals(7, back.count);
		assertEquals(bean.changed, back.changed);
		assertEquals(List.of("k1"), back.keys);
	}

	@Test
	void invalidCharactersFailUntilFiltered() throws Exception
	{
		byte[] xml = "<bean><name>a\u0001b</name><count>2</count></bean>".getBytes(StandardCharsets.UTF_8);
		assertThrows(XMLStreamException.class, () -> XMLMapper.fromXMLStream(new ByteArrayInputStream(xml), Bean.class));
		Bean bean = (Bean) XMLMapper.fromXMLStream(new XMLReaderFilter(new ByteArrayInputStream(xml)), Bean.class);
		assertEquals("ab", bean.name);
		assertEquals(2, bean.count);
	}
}
