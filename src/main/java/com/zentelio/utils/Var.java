package com.zentelio.utils;

/**
 * Game data shared by scenes and the network layer.
 */
public class Var {

	/**
	 * Sent as client_version in the login request.
	 */
	public static int VERSION = 1;

	/**
	 * Height of one matching-wheel icon and of the whole 10-icon wheel; MatchingScene sets both
	 * from its atlas before a Wheel runs.
	 */
	public static int CARD_LENGTH;
	/**
	 * Both stay 0 until MatchingScene sets them.
	 */
	public static int WHEEL_LENGTH;

	/**
	 * Aim and force of each stick, in DialogShop.stick_names order, on the shop's 10-segment bars
	 * (0..9). Aim scales the PVP guide line (4 matches the guide outside PVP); force f gives a
	 * maximum strength of f / 10 * 2000 + 4000.
	 */
	public static int[] stick_aim = { 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 7,
			7, 7, 7, 8, 8, 8, 8, 9, 9, 9 };
	/**
	 * stick_aim and stick_force run in step with 35 entries each, one per stick, so a new stick
	 * needs an entry in both.
	 */
	public static int[] stick_force = { 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7,
			7, 7, 8, 8, 8, 8, 8, 9, 9, 9 };

	/**
	 * In-game chat phrases; a phrase travels to the opponent as its index, so the order is fixed.
	 */
	public static String[] chat = { "Hello!", "Good luck!", "Nice shot!", "Well played!", "Oops!", "Thanks!",
			"Hurry up!", "So close!", "Good game!", "Bye!" };
}
