/*
 * Stand-in for the remote REST service and the JMS broker host of the sync program, for local runs
 * and tests. It is not the real service: it holds what it is sent in memory.
 */
package standin.webservice;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * The broker the program listens on, and the sender of the MapMessages that the remote users'
 * actions turn into.
 */
final class Jms {

	private final String url;
	private final String defaultQueue;

	Jms(String url, String defaultQueue) {
		this.url = url;
		this.defaultQueue = defaultQueue;
	}

	/** A non-persistent broker without JMX, with one connector on tcp://localhost:port. */
	static BrokerService startBroker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("stand-in");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/** The queue asked for, else the --queue one; null when neither is there. */
	String queue(String asked) {
		return asked == null || asked.isBlank() ? defaultQueue : asked.trim();
	}

	/** Sends one MapMessage: Boolean values with setBoolean, the others with setString. */
	void send(String queue, Map<String, Object> fields) throws JMSException {
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage message = session.createMapMessage();
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				if (field.getValue() instanceof Boolean flag) {
					message.setBoolean(field.getKey(), flag);
				} else {
					message.setString(field.getKey(), (String) field.getValue());
				}
			}
			session.createProducer(session.createQueue(queue)).send(message);
		} finally {
			connection.close();
		}
	}
}
