echo "NAME=@=STATE=@=DESCRIPTION"
# the shells running this script show "=@=" in their command line: they are left out
ps -o stat=,comm=,args= -u "$(id -u)" | grep -v "=@=" | while read -r stat name args; do
    case "$stat" in
        T*|t*|Z*) state="已停止" ;;
        *) state="正在运行" ;;
    esac
    echo "$name=@=$state=@=$args"
done
