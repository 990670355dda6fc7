#!/bin/sh
# Starts a real one-node Kafka broker (KRaft) on 127.0.0.1:9092, from org.apache.kafka:kafka_2.13 on Maven Central.
# Its data lives in /tmp/ncs-kafka; it runs in the foreground.
set -e
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=classpath.txt
cat > /tmp/ncs-kafka.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
controller.listener.names=CONTROLLER
log.dirs=/tmp/ncs-kafka
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
JAVA="java -Dlog4j.configuration=file:log4j.properties -cp $(cat classpath.txt)"
[ -d /tmp/ncs-kafka ] || $JAVA kafka.tools.StorageTool format -t "$($JAVA kafka.tools.StorageTool random-uuid)" -c /tmp/ncs-kafka.properties
exec $JAVA kafka.Kafka /tmp/ncs-kafka.properties
