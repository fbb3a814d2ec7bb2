# Shared by the stand-ins in stubs/bin: the card model of shared/STANDINS.md, where a card is the
# folder $STICK_CARDS/<dev> and each partition a folder 1/ or 2/ in it.
CARDS=${STICK_CARDS:-/tmp/stick-cards}
mkdir -p "$CARDS"

# Runs the machine's own command of that name, past stubs/bin on PATH.
real() {
	local self
	self=$(cd "$(dirname "${BASH_SOURCE[0]}")/../bin" && pwd)
	PATH=$(tr : '\n' <<<"$PATH" | grep -vx "$self" | paste -sd:) exec "$@"
}

# "dev part" for a card partition's device (/dev/sdb1, /dev/mmcblk0p2, /dev/disk2s1); fails otherwise.
part_of() {
	local n=${1#/dev/} d p
	case $n in
		mmcblk*p[12]) d=${n%p*} p=${n##*p} ;;
		disk*s[12]) d=${n%s*} p=${n##*s} ;;
		sd*[12]) d=${n%[12]} p=${n#"$d"} ;;
		*) return 1 ;;
	esac
	[ -d "$CARDS/$d/$p" ] && [ ! -e "$CARDS/$d/ejected" ] && echo "$d $p"
}

# A partition's device name as the host gives it.
part_name() {
	case $1 in
		mmcblk*) echo "$1p$2" ;;
		disk*) echo "$1s$2" ;;
		*) echo "$1$2" ;;
	esac
}

# The cards that are in, by host: linux (sdX, mmcblkN), mac (diskN) or windows (a letter).
cards_in() {
	local c n
	for c in "$CARDS"/*/; do
		n=$(basename "$c")
		[ -e "$c/ejected" ] && continue
		case $1:$n in
			linux:sd*|linux:mmcblk*|mac:disk*) echo "$n" ;;
		esac
	done
}

do_mount() {   # dev part [mount point]
	local P=$CARDS/$1/$2 dir=$3
	[ -f "$P/fs" ] || { echo "mount: wrong fs type, bad superblock on $(part_name "$1" "$2")" >&2; return 32; }
	if [ -z "$dir" ]; then
		case $1 in disk*) dir=/Volumes/$(cat "$P/label") ;; *) dir=/media/$(cat "$P/label") ;; esac
	fi
	[ -f "$P/mounted" ] && [ -L "$(cat "$P/mounted")" ] && rm -f "$(cat "$P/mounted")"
	mkdir -p "$(dirname "$dir")"
	[ -d "$dir" ] && [ ! -L "$dir" ] && rmdir "$dir" 2>/dev/null
	[ -e "$dir" ] && { echo "mount: $dir: mount point is busy" >&2; return 32; }
	ln -s "$P/files" "$dir" && echo "$dir" >"$P/mounted"
}

do_umount() {   # dev part
	local P=$CARDS/$1/$2 dir
	[ -f "$P/mounted" ] || { echo "umount: $(part_name "$1" "$2"): not mounted." >&2; return 32; }
	dir=$(cat "$P/mounted")
	rm -f "$dir" "$P/mounted"
	case $1 in disk*) ;; *) mkdir -p "$dir" ;; esac   # on Linux the empty mount point stays
}

new_part() {   # dev part MB type: an unformatted partition
	local P=$CARDS/$1/$2
	del_part "$1" "$2"
	mkdir -p "$P/files"
	echo "$3" >"$P/size"
	echo "$4" >"$P/type"
	head -c 512 /dev/zero >"$P/boot"
}

del_part() {   # dev part
	[ -f "$CARDS/$1/$2/mounted" ] && do_umount "$1" "$2"
	rm -rf "${CARDS:?}/$1/$2"
}

format_part() {   # dev part FAT16|FAT32 label; FAT16 holds at most 4096 MB, as on the hosts
	local P=$CARDS/$1/$2
	[ -f "$P/mounted" ] && { echo "$(part_name "$1" "$2") contains a mounted filesystem" >&2; return 1; }
	[ "$3" = FAT16 ] && [ "$(cat "$P/size")" -gt 4096 ] && { echo "The volume is too big for FAT16." >&2; return 1; }
	rm -rf "$P/files"
	mkdir -p "$P/files"
	echo "$3" >"$P/fs"
	echo "$4" >"$P/label"
	head -c 512 /dev/zero >"$P/boot"
}

# Size text in decimal units, as diskutil shows it: MB to "8.0 GB".
dec_size() {
	awk -v b="$(($1 * 1048576))" 'BEGIN { if (b >= 1e12) printf "%.1f TB", b / 1e12; else if (b >= 1e9) printf "%.1f GB", b / 1e9; else printf "%.1f MB", b / 1e6 }'
}
