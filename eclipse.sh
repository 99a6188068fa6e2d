#!/bin/bash
# Builds the plug-in, lays out the Eclipse IDE with it under target/eclipse (pom.xml, package phase)
# and starts the workbench on $DISPLAY.
# Usage: ./eclipse.sh [workspace folder, default target/workspace]
set -e
cd "$(dirname "$0")"
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
mvn -q -B package -DskipTests
exec "$JAVA_HOME/bin/java" -cp target/eclipse/plugins/org.eclipse.osgi-*.jar \
	org.eclipse.core.runtime.adaptor.EclipseStarter -clean -consoleLog \
	-configuration "$PWD/target/eclipse/configuration" -data "${1:-target/workspace}"
