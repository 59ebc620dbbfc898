#!/bin/bash
# Writes the placeholder PNGs of the image-only buttons (and the board size images) into
# src/main/res/drawable: one solid shape each with a short word for its action, drawn with
# ImageMagick's convert and the DejaVu font.  Run from the checkout:  bash tools/placeholders.sh
set -euo pipefail
out="$(dirname "$0")/../src/main/res/drawable"
font=/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf

# name shape(rect|oval) size fill word-colour word [ring-colour]
art() {
  local name=$1 shape=$2 size=$3 fill=$4 ink=$5 word=$6 ring=${7:-none}
  local w=${size%x*} h=${size#*x} draw
  if [ "$shape" = oval ]; then
    draw="ellipse $(( w / 2 )),$(( h / 2 )) $(( w / 2 - 2 )),$(( h / 2 - 2 )) 0,360"
  else
    draw="roundrectangle 1,1 $(( w - 2 )),$(( h - 2 )) 5,5"
  fi
  convert -size "$size" xc:none -fill "$fill" -stroke "$ring" -strokewidth 2 -draw "$draw" \
    \( -size "$(( w - 10 ))x$(( h / 2 ))" -background none +stroke -fill "$ink" -font "$font" -gravity center \
       label:"$word" \) -gravity center -composite \
    -strip -define png:exclude-chunks=date,time "PNG32:$out/$name.png"
}

# the editor's mode buttons (also the editor's mode menu icon)
art btn_mode_view      rect 48x48 '#607D8B' white View
art btn_mode_record    rect 48x48 '#1565C0' white Rec
art btn_mode_markup    rect 48x48 '#6A1B9A' white Mark
art btn_mode_setup     rect 48x48 '#EF6C00' black Setup
art btn_mode_scoring   rect 48x48 '#00838F' white Score
# moving through the game
art btn_backward       rect 48x48 '#90A4AE' black Back
art btn_forward        rect 48x48 '#37474F' white Next
art btn_backward10     rect 48x48 '#D7CCC8' black -10
art btn_forward10      rect 48x48 '#4E342E' white +10
# edit, problem and book actions
art btn_undo           rect 48x48 '#795548' white Undo
art btn_restart        rect 48x48 '#FFB300' black Retry
art btn_delete         rect 48x48 '#C62828' white Del
art btn_add            oval 48x48 '#2E7D32' white Add
art btn_check_ok       oval 48x48 '#C0CA33' black OK
art btn_solution       oval 48x48 '#FDD835' black Sol
art btn_variation      oval 48x48 '#0D47A1' white Var
art btn_explore        oval 48x48 '#80DEEA' black Free
art btn_territory_auto rect 48x48 '#004D40' white Auto
# the markup tool button shows the tool it adds
art btn_markup_label    rect 48x48 '#00897B' white ABC
art btn_markup_triangle rect 48x48 '#AD1457' white Tri
art btn_markup_circle   oval 48x48 '#8E24AA' white Circ
art btn_markup_square   rect 48x48 '#283593' white Sq
art btn_markup_cross    rect 48x48 '#424242' white X
# stones: play a move, and the colour pickers (B/W and W/B alternate colours)
art btn_black_stone    oval 48x48 black white Play
art btn_white_stone    oval 48x48 white black Play black
art stone_black        oval 48x48 black white B
art stone_white        oval 48x48 white black W black
art stone_black_white  oval 48x48 black white B/W '#9E9E9E'
art stone_white_black  oval 48x48 white black W/B '#9E9E9E'
# the editor's automatic analysis menu item, off and on
art ic_menu_ai         oval 48x48 '#9E9E9E' black AI
art ic_menu_ai_ongoing oval 48x48 '#FFC107' black 'AI on'
# game type rows: board sizes
art board_9            rect 48x48 '#F0D898' black 9x9
art board_13           rect 48x48 '#C8A050' black 13x13
art board_19           rect 48x48 '#6D4C41' white 19x19
