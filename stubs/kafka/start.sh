#!/usr/bin/env bash
# stubs/kafka: starts the real Apache Kafka broker (org.apache.kafka:kafka_2.13 from Maven Central)
# as a one-node KRaft broker on localhost:9092, in the background, and waits until it answers.
set -e
cd "$(dirname "$0")"
if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then
	echo "Kafka already answers on localhost:9092"
	exit 0
fi
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt)"
if [ ! -f "$(sed -n 's/^log.dirs=//p' server.properties)/meta.properties" ]; then
	java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c server.properties
fi
nohup setsid java -Xmx512m -cp "$cp" kafka.Kafka server.properties > target/kafka.log 2>&1 &
for i in $(seq 1 60); do
	if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then
		echo "Kafka started on localhost:9092"
		exit 0
	fi
	sleep 1
done
echo "Kafka did not start, see stubs/kafka/target/kafka.log" >&2
exit 1
