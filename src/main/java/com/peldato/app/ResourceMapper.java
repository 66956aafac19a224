/*
 * Translates model enums into Android resource ids: location kinds to menu, list, booking and
 * people-or-parking icons and a colour, room layout codes to selected and deselected icons, and
 * facility kinds to facility icons. Every method is a static, stateless switch that returns the id
 * for a listed constant and a fixed fallback for the rest. Only getLocationMenuIcon checks for
 * null. The others switch on the argument directly, and switching on a null enum throws
 * NullPointerException.
 */
package com.peldato.app;

import com.peldato.app.model.FacilityKind;
import com.peldato.app.model.LayoutCode;
import com.peldato.app.model.LocationKind;

public class ResourceMapper
{
  /**
   * A null kind reaches the parking icon through the final return after the null check. Every kind
   * other than OFFICE, DESK, ROOM and PASS reaches the same icon through the default branch.
   */
  public static int getLocationMenuIcon(LocationKind kind)
  {
    if(kind != null)
      switch (kind)
      {
        case OFFICE: return R.drawable.matrix_menu_office;
        case DESK: return R.drawable.matrix_menu_hotdesk;
        case ROOM: return R.drawable.matrix_menu_meetingroom;
        case PASS: return R.drawable.matrix_menu_access_pass;
        default: return R.drawable.matrix_menu_parking;
      }
    return R.drawable.matrix_menu_parking;
  }

  /**
   * Two-way split: CAR_SPACE gets the car park image, and every other kind, including DESK, ROOM
   * and OFFICE, gets the people image.
   */
  public static int getParkingOrPeopleIcon(LocationKind kind)
  {
    switch (kind)
    {
      case CAR_SPACE: return R.drawable.matrix_list_category_carpark;
      default: return R.drawable.matrix_list_category_people;
    }
  }

  /**
   * DESK has no case here, so it shares the fallback image with any other unlisted kind.
   */
  public static int getLocationListIcon(LocationKind kind)
  {
    switch (kind)
    {
      case ROOM: return R.drawable.matrix_list_category_001;
      case CAR_SPACE: return R.drawable.matrix_list_category_002;
      case OFFICE: return R.drawable.matrix_list_category_003;
      case PASS: return R.drawable.matrix_list_category_005;
      default: return R.drawable.matrix_list_category_007;
    }
  }

  /**
   * Here CAR_SPACE has its own case, and DESK falls to the default, the hot desk image.
   */
  public static int getLocationBookingIcon(LocationKind kind)
  {
    switch (kind)
    {
      case OFFICE: return R.drawable.matrix_booking_office;
      case ROOM: return R.drawable.matrix_booking_meetingroom;
      case PASS: return R.drawable.matrix_booking_access_pass;
      case CAR_SPACE: return R.drawable.matrix_booking_parking;
      default: return R.drawable.matrix_booking_hotdesk;
    }
  }

  /**
   * Returns a colour resource rather than a drawable. DESK and any other unlisted kind get the red
   * colour.
   */
  public static int getLocationColor(LocationKind kind)
  {
    switch (kind)
    {
      case ROOM: return R.color.rebranding_mb_dark_spearmint;
      case OFFICE: return R.color.matrix_booking_purple;
      case PASS: return R.color.LightSalmon;
      case CAR_SPACE: return R.color.matrix_booking_blue;
      default: return R.color.matrix_booking_red;
    }
  }


  /**
   * Lists the same fourteen layout codes as getLayoutDeselectedIcon, and both fall back to a
   * reception image. A code mapped in only one of the two would show mismatched images between its
   * selected and deselected states.
   */
  public static int getLayoutSelectorIcon(LayoutCode code)
  {
    switch (code)
    {
      case BANQUET: return R.drawable.layout_selector_banquet;
      case CABARET: return R.drawable.layout_selector_cabaret;
      case BUFFET: return R.drawable.layout_selector_buffet;
      case CIRCLE: return R.drawable.layout_selector_circle;
      case COMMITTEE: return R.drawable.layout_selector_committee;
      case CONFERENCE: return R.drawable.layout_selector_conference;
      case EMPTY: return R.drawable.layout_selector_empty;
      case FORMAL: return R.drawable.layout_selector_formal;
      case GALLERY: return R.drawable.layout_selector_gallery;
      case HERRINGBONE: return R.drawable.layout_selector_herringbone;
      case CLASS: return R.drawable.layout_selector_classroom;
      case SQUARE: return R.drawable.layout_selector_square;
      case THEATRE: return R.drawable.layout_selector_theatre;
      case USHAPE: return R.drawable.layout_selector_ushaped;
      default: return R.drawable.layout_selector_reception;
    }
  }

  /**
   * Deselected counterpart of getLayoutSelectorIcon. Its case list matches that method one for
   * one, with reception again as the fallback.
   */
  public static int getLayoutDeselectedIcon(LayoutCode code)
  {
    switch (code)
    {
      case BANQUET: return R.drawable.matrix_layout_banquet_deselected;
      case CABARET: return R.drawable.matrix_layout_cabaret_deselected;
      case BUFFET: return R.drawable.matrix_layout_buffet_deselected;
      case CIRCLE: return R.drawable.matrix_layout_circle_deselected;
      case COMMITTEE: return R.drawable.matrix_layout_committee_deselected;
      case CONFERENCE: return R.drawable.matrix_layout_conference_deselected;
      case EMPTY: return R.drawable.matrix_layout_empty_deselected;
      case FORMAL: return R.drawable.matrix_layout_formal_deselected;
      case GALLERY: return R.drawable.matrix_layout_gallery_deselected;
      case HERRINGBONE: return R.drawable.matrix_layout_herringbone_deselected;
      case CLASS: return R.drawable.matrix_layout_classroom_deselected;
      case SQUARE: return R.drawable.matrix_layout_square_deselected;
      case THEATRE: return R.drawable.matrix_layout_theatre_deselected;
      case USHAPE: return R.drawable.matrix_layout_ushaped_deselected;
      default: return R.drawable.matrix_layout_reception_deselected;
    }
  }

  /**
   * Unlike the other lookups, this one has no image fallback. An unlisted facility kind returns 0,
   * which Android never assigns as a resource id, so the caller gets no drawable rather than a
   * placeholder.
   */
  public static int getFacilityIcon(FacilityKind kind)
  {
    switch (kind)
    {
      case AIRCON: return R.drawable.matrix_facilities_aircon;
      case SUNLIGHT: return R.drawable.matrix_facilities_naturallight;
      case SOUNDSYST: return R.drawable.matrix_facilities_soundsystem;
      case FLIPCHART: return R.drawable.matrix_facilities_flipchart;
      case SPRUNGFLR: return R.drawable.matrix_facilities_sprungfloor;
      case DISABLED: return R.drawable.matrix_facilities_disabledaccess;
      case DVDVIDEO: return R.drawable.matrix_facilities_dvd;
      case TELEPHONE: return R.drawable.matrix_facilities_phone;
      case WIFI: return R.drawable.matrix_facilities_wifi;
      case SMARTBOARD: return R.drawable.matrix_facilities_smartboard;
      case TELEVISION: return R.drawable.matrix_facilities_tv;
      case VIDEOCONF: return R.drawable.matrix_facilities_webcam;
      case COMPUTER: return R.drawable.matrix_facilities_computer;
      case PROJECTOR: return R.drawable.matrix_facilities_projector;
      case PRINTER: return R.drawable.matrix_facilities_printer;
      case DISPLAY: return R.drawable.matrix_facilities_display;
      case CONFPHONE: return R.drawable.matrix_facilities_conferencephone;
      case WHITEBOARD: return R.drawable.matrix_facilities_whiteboard;
      case DOUBLEDOOR: return R.drawable.matrix_facilities_doubledoors;
      case STREETACC: return R.drawable.matrix_facilities_streetaccess;
      case PIANO: return R.drawable.matrix_facilities_piano;
      case RADIO: return R.drawable.matrix_facilities_radio;
      case KITCHENETTE: return R.drawable.matrix_facilities_kitchenette;
      case CYCLE_RACK: return R.drawable.matrix_facilities_cycle_rack;
      case COFFEE_MACHINE: return R.drawable.matrix_facilities_coffee_machine;
      case TABLE: return R.drawable.matrix_facilities_table;
      case HEIGHT_ADJUSTABLE_DESK: return R.drawable.matrix_facilities_height_adjustable_desk;
      case LAPTOP_RISER: return R.drawable.matrix_facilities_laptop_riser;
      case DOCKING_STATION: return R.drawable.matrix_facilities_docking_station;
      case KEYBOARD_MOUSE: return R.drawable.matrix_facilities_keyboard_mouse;
      case NETWORK_ACCESS: return R.drawable.matrix_facilities_network_access;
      case INFORMAL_MEETING_SPACE: return R.drawable.matrix_facilities_informal_meeting_space;
      case HEARING_INDUCTION_LOOP: return R.drawable.matrix_facilities_hearing_induction_loop;
      default : return 0;
    }
  }

}
