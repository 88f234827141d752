echo "JAVA_OPTS=-Dx=1"
echo "empty="
echo "no equals sign"
