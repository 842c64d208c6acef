/*
 * Simulates one thrown dart: throwFrom sets its owner and type and loads the model, activate puts
 * it in flight, land freezes it where it hit, and updateState applies the landing effect and
 * returns a score. onTick runs the in-flight or after-landing action for a type. Every constructed
 * dart stays in the static instances vector until detach, and the magnet, bomber, nuclear and
 * torch effects walk that vector to move or remove other darts. The laser type first hangs at its
 * start with a chain sprite in startTether, and release then fires it along the aim, swapping that
 * aim over the network in some games. state3 tracks progress: 0 after recycle, 1 in flight, 2
 * landed, 3 for a landed magnet waiting for its pull, and 4 when done.
 */
import java.io.IOException;
import java.util.Vector;

public final class Dart extends HopEntity
{
	/**
	 * Display names indexed by dart type; the indices match the type cases in applyModel, onTick
	 * and updateState, and 7 is the crown that every area effect skips.
	 */
	public static final String DART_NAMES[] = new String[]
	{
		"Normal",
		"Splitter",
		"Magneto",
		"Lasdart",
		"Bomber",
		"Nucleart",
		"Torcher",
		"Crown"
	};

	/**
	 * Uses the same type indexing as DART_NAMES, so the two arrays must keep the same order and
	 * length.
	 */
	public static final String DART_DESCRIPTIONS[] = new String[]
	{
		"Just throw it",
		"Splits into 3",
		"Pulls nearby darts",
		"Laser guided",
		"Destroys darts",
		"Destroys all darts",
		"Burns nearby darts",
		"Crown"
	};
	
	/** Radius of a bomber's explosion. */
	public static final int EXPLOSION_RADIUS = FixedMath.decimalWeight( 300 );
	
	/** Size of the nuclear explosion sprite. */
	public static final int NUKE_RADIUS = FixedMath.decimalWeight( 300 );
	
	/** Range of magnetic field. */
	public static final int PULL_RANGE = FixedMath.decimalWeight( 250 );
	
	/** Distance from the magnet dart at which pulled darts are placed. */
	public static final int SPLASH_STEP = FixedMath.decimalWeight( 50 );
	
	/** Size of the magnetic field sprite. */
	public static final int MAGNET_FIELD_SIZE = FixedMath.decimalWeight( 150 );
	
	/** Range of jitter for splitter darts. */
	public static final int JITTER_RANGE = FixedMath.decimalWeight( 150 );
	
	/** Range of burning dart. */
	public static final int FIRE_RANGE = FixedMath.decimalWeight( 250 );
	
	/** Height of the flame sprite above the dart. */
	public static final int FIRE_HEIGHT = FixedMath.decimalWeight( 80 );
	
	/** Entity used for rendering. */
	public FigureSprite level;
	
	/** Scratch position used for targets and the landing point. */
	public Vec3 position3 = new Vec3();

	/** Flight state of the dart. */
	public int state3 = 1;
	
	/** Type of dart. */
	public int type = 0;
	
	/** Player holding the dart. */
	public TurnController owner3 = null;

	/** Whether a landing puff is shown for this dart. */
	public boolean primary = true;
	
	public int counter = 0;

	/**
	 * True only between startTether and release; while it is set, onTick releases instead of
	 * tethering, getDisplayPosition returns anchor, and chain is non-null.
	 */
	public boolean attached = false;

	/**
	 * Chain sprite drawn from the dart toward its aim while tethered; startTether creates it and
	 * release detaches and clears it.
	 */
	public SpriteEffect chain = null;
	/**
	 * Laser aim: targetPoint minus startPos, scaled in startTether; on the receiving side of a
	 * networked release it is overwritten by the peer's three ints, and release turns it into
	 * launch velocity.
	 */
	public Vec3 anchor = new Vec3();
	/**
	 * Filled by sceneGraph.attachDart in syncTether; its first point is where the chain ends.
	 */
	public ColorState line = new ColorState();
		
	/**
	 * One matrix shared by every dart; recycle passes it to setRotation.
	 */
	public static Matrix3 restRotation = new Matrix3();
	
	/**
	 * Every live dart: the constructor adds it and detach removes it. The area effects loop over
	 * this list, so after removing an entry they step the index back by one.
	 */
	public static Vector instances = new Vector();
	
	/**
	 * Copied into layer2 of each dart's figure and of the flames that burn places.
	 */
	public static int renderQueue = 1;
	
	/**
	 * Sets up a dart with mass and motionSign 65536, state 2 and a child FigureSprite, then
	 * registers it in instances; throwFrom must run before owner3 or the model is used.
	 */
	public Dart( Scene scene )
	{
		super( scene );
		
		depth = FixedMath.decimalWeight( 30 );
		timer = FixedMath.decimalWeight( 70 );
		
		motionSign = 65536;
		
		setMass( 65536 );
		
		alpha = 0;
		
		state = 2;
		
		setBox( new Bounds( 0, 0, FixedMath.decimalWeight( -40 ), 0, 0, FixedMath.decimalWeight( 40 ) ) );
		
		level = new FigureSprite( this.scene );
		level.layer2 = renderQueue;
		addChild( level );
		
		dart = this;
		layer = 1;

		instances.addElement( this );
	}
	
	/**
	 * Removing the dart from instances first is what lets the effect loops step their index back
	 * by one after calling detach.
	 */
	public final void detach()
	{
		instances.removeElement( this );	

		super.detach();
	}
	
	/**
	 * Passes every texture, model, sprite sheet and sound path to LawnDarts; applyModel, activate,
	 * burn and updateState refer to these same paths, so this must run before any dart is built or
	 * scored.
	 */
	public static void loadAssets() throws Exception
	{
		LawnDarts.playSound( "/textures/textures1" );
		LawnDarts.playSound( "/textures/textures2" );

		LawnDarts.showDialog( "/models/dart", false );
		LawnDarts.showDialog( "/models/splitterDart", false );

		LawnDarts.showDialog( "/models/magnetDart", false );
		LawnDarts.showDialog( "/models/laserDart", false );
		
		LawnDarts.showDialog( "/models/bombDart", false );
		LawnDarts.showDialog( "/models/nucleDart", false );

		LawnDarts.showDialog( "/models/crownDart", false );
		
		LawnDarts.playSound( "/textures/textures1" );
		
		LawnDarts.drawSprite( "/sprites/fire", 8, 4, 8, 8, "/textures/textures1", 256, 256 );
		LawnDarts.drawSprite( "/sprites/puff", 4, 4, 0, 3, "/textures/textures2", 256, 256 );
		LawnDarts.drawSprite( "/sprites/explode", 4, 4, 0, 4, "/textures/textures1", 256, 256 );
		LawnDarts.drawSprite( "/sprites/nukexplode", 4, 4, 12, 4, "/textures/textures1", 256, 256 );
		LawnDarts.drawSprite( "/sprites/magfield", 2, 8, 4, 4, "/textures/textures2", 256, 256 );
		LawnDarts.drawSprite( "/sprites/throw", 4, 4, 3, 1, "/textures/textures2", 256, 256 );
		
		LawnDarts.showText( "/sounds/dartHit", "/sounds/dartHit.wav", "audio/x-wav" );
		LawnDarts.showText( "/sounds/boom", "/sounds/boom.wav", "audio/x-wav" );
		LawnDarts.showText( "/sounds/nuke", "/sounds/nuke.wav", "audio/x-wav" );
		LawnDarts.showText( "/sounds/fire", "/sounds/fire.wav", "audio/x-wav" );
		LawnDarts.showText( "/sounds/mag", "/sounds/mag.wav", "audio/x-wav" );
	}
		
	/**
	 * Loads the model for a type into level and picks textures by color: 0 selects textures1 and
	 * any other value selects textures2 (throwFrom passes the owner's playerIndex). The nuclear
	 * type gets two textures with textures1 first, the crown gets none, and the torch reuses the
	 * plain model. An unknown type loads nothing but is still lit and placed on layer 1. When burn
	 * is set, a torch also gets a flame child on cache at FIRE_HEIGHT.
	 */
	public static void applyModel( FigureSprite level, NodeGroup cache, int type, int color, boolean burn )
	{
		String textures = ( color == 0 ) ? "/textures/textures1" : "/textures/textures2";

		switch ( type )
		{		
			case 0: // Normal
				
				level.loadFigure( "/models/dart" );
				level.setTexture( textures );
							
				break;
			
			case 1: // Splitter
				
				level.loadFigure( "/models/splitterDart" );
				level.setTexture( textures );
				
				break;
				
			case 2: // Magnet
				
				level.loadFigure( "/models/magnetDart" );
				level.setTexture( textures );

				break;

			case 3: // Lasdart
				
				level.loadFigure( "/models/laserDart" );
				level.setTexture( textures );

				break;			
			case 4: // Bomber
				
				level.loadFigure( "/models/bombDart" );
				level.setTexture( textures );
				
				break;

			case 5: // Nucleart
				
				level.loadFigure( "/models/nucleDart" );
				level.setTextures( new String[] { "/textures/textures1", textures } );
				
				break;
				
			case 6: // Torcher

				level.loadFigure( "/models/dart" );					
				level.setTexture( textures );
				
				if( burn )
				{
					SpriteEntity flame;

					flame = new SpriteEntity( cache.scene );		
					flame.placeSprite( FixedMath.decimalWeight( 100 ), FixedMath.decimalWeight( 200 ), true, "/sprites/fire" );
					flame.setMirrored( true );
					// Unlike the flames from activate and burn, this flame is created with
					// finished false.
					flame.finished = false;
					flame.frame = 100;
					flame.layer = 1;
					flame.setPositionXYZ( 0, 0, FIRE_HEIGHT );
						
					cache.addChild( flame );
				}
				
				break;

			case 7: // Crown
				
				level.loadFigure( "/models/crownDart" );
				
				break;
		}
		
		level.setLit( true );
		level.layer = 1;
	}
	
	/**
	 * Assigns owner and type and loads the matching model.
	 * @param p owner of the dart
	 * @param type type of dart
	 */
	public final void throwFrom( TurnController p, int type )
	{
		owner3 = p;
		this.type = type;
	
		// owner3 must be non-null here, because its playerIndex selects the texture set.
		applyModel( level, this, this.type, owner3.playerIndex, false );
	}
	
	/**
	 * Runs each type's timed action: the splitter fans out, the laser tethers on its first call
	 * and fires on its second, and the magnet pulls nearby darts. All other types do nothing here.
	 */
	public final void onTick()
	{
		// Spawns two extra plain darts from the same start and rotation. Each of the three then
		// flies at the velocity plus its own random jitter.
		if ( type == 1 ) // Splitter 
		{
			DartGameScreen game = LawnDarts.instance.gameScreen;
			
			for( int i = 0; i < 2; i++ )
			{
				Dart sub = new Dart( scene );
				
				// Each extra dart is a plain type 0 dart with the same owner, so it lands and
				// scores like a normal throw.
				sub.throwFrom( owner3, 0 );
				sub.setPosition( startPos );
				sub.setRotation( rotation );

				position3.copyFrom( velocity );
				
				// Java's % keeps the sign of the dividend, so each axis gets a jitter strictly
				// between -JITTER_RANGE and JITTER_RANGE. position3 is reused as scratch for all
				// three darts.
				position3.x += ( game.aimRandom.nextInt() % JITTER_RANGE );
				position3.y += ( game.aimRandom.nextInt() % JITTER_RANGE );
				position3.z += ( game.aimRandom.nextInt() % JITTER_RANGE );
										
				sub.setVelocity( position3 );
				
				sub.activate();
				
				// Only the first extra dart is primary. In updateState the second one lands
				// without a puff or sound, and the original, being type 1, falls to the default
				// case.
				sub.primary = ( i == 0 ) ? true : false;
				
				scene.renderer.addChild( sub );
				
				// The first extra dart also carries a puff from the launch point as a child.
				if( i == 0 )
				{
					SpriteEntity puff;

					puff = new SpriteEntity( scene );
					
					puff.placeSprite( 8192, 8192, true, "/sprites/puff" );
			
					puff.setMirrored( true );
					puff.setPositionXYZ( 0, 0, 4096 );
					puff.frame = 80;
					puff.finished = true;
						
					sub.addChild( puff );
				}
			}
			
			// The original dart also gets a jittered target.
			
			position3.copyFrom( velocity );
			
			position3.x += ( game.aimRandom.nextInt() % JITTER_RANGE );
			position3.y += ( game.aimRandom.nextInt() % JITTER_RANGE );
			position3.z += ( game.aimRandom.nextInt() % JITTER_RANGE );
									
			setVelocity( position3 );
			
			return;
		}
		else if ( type == 3 ) // Laser
		{
			if ( attached == false )
			{
				// The first call hangs the dart with its chain and sets countdown to 3000; the
				// next call finds attached set and launches it.
				startTether();
				countdown = 3000;
				return;
			}
			else
			{
				release();
				return;
			}
		}
		else if ( type == 2 ) // Magnet
		{
			// Moves every registered dart within PULL_RANGE to SPLASH_STEP from this dart, along
			// the line joining them. The offset is divided by the distance, scaled by SPLASH_STEP
			// and added to this dart's position. For example, a dart due east and inside the range
			// ends up SPLASH_STEP due east of the magnet. Darts at distance 0, this one included,
			// and crowns are left in place.
			Vec3 temp = new Vec3();
			
			for( int i = 0; i < instances.size(); i++ )
			{
				Dart d = (Dart) instances.elementAt( i );
				
				int distance = FixedMath.distance( d.position, position );
				
				if( distance < PULL_RANGE )
				{
				if( distance > 0 && d.type != 7 )
				{
						FixedMath.subtract( temp, d.position, position );
					
						FixedMath.divideVecBy( temp, distance );
						
						FixedMath.scaleBy( temp, SPLASH_STEP );
						
						FixedMath.accumulate( temp, position );
					
						d.setPosition( temp );
				}
				}
			}
			
			// The magnet is marked done whether or not any dart was in range.
			state3 = 4;
		}
	}
	
	/**
	 * Like land, this zeroes the mass and freezes the dart; it also resets state3 to 0 and the
	 * rotation, while land keeps the rotation.
	 */
	public final void recycle()
	{
		// Mass 0 and state3 0 take the dart out of flight, and the rotation is reset to the shared
		// restRotation matrix.
		setMass( 0 );
		freeze();
		
		state3 = 0;
		
		setRotation( restRotation );
	}

	/**
	 * Puts a dart into flight: mass and motionSign go back to 65536 and state3 to 1. The splitter
	 * and the laser get countdown 600, a torch gets a flame child FIRE_HEIGHT above it, and other
	 * types only get the flight reset.
	 */
	public final void activate()
	{
		setMass( 65536 );
		motionSign = 65536;
		
		state3 = 1;
		
		if ( type == 1 ) // Splitter
		{
			countdown = 600;
			return;
		}
		else if ( type == 3 ) // Laser
		{
			countdown = 600;
			return;
		}
		else if ( type == 6 ) // Torcher
		{
			SpriteEntity flame;

			flame = new SpriteEntity( scene );		
			flame.placeSprite( FixedMath.decimalWeight( 100 ), FixedMath.decimalWeight( 200 ), true, "/sprites/fire" );
			flame.setMirrored( true );
			flame.finished = true;
			flame.frame = 100;
			flame.layer = 1;
			flame.setPositionXYZ( 0, 0, FIRE_HEIGHT );
				
			addChild( flame );
		}
	}

	/**
	 * Convert a thrown dart state into a landed state at the given location.
	 * @param location landing location
	 */
	public final void land( ColorState location )
	{
		// Freezes the dart at the hit, sets state to 1 and state3 to 2, and keeps location.first
		// in position3, which updateState uses to place puffs and explosions and as the bomber's
		// blast centre.
		setMass( 0 );
		freeze();
		
		state = 1;
		
		state3 = 2;
	
		position3.copyFrom( location.first );
	}

	/**
	 * Get current displayed position.
	 * @return the anchor while tethered, otherwise the final offset
	 */
	public final Vec3 getDisplayPosition()
	{
		if ( attached )
		{
			return anchor;
		}
		
		return finalOffset;	
	}

	/**
	 * Prepare laser dart for launch.
	 */
	private void startTether()
	{
		// The guard stops a second call from creating another chain while one already exists.
		if ( attached == false )
		{
			FixedMath.subtract( anchor, LawnDarts.instance.gameScreen.targetPoint, startPos );
			
			FixedMath.normalizeIfLongerInPlace( anchor, DartGameScreen.NEAR_ZERO_LENGTH );

			// Scale the aim direction.
			FixedMath.scaleBy( anchor, FixedMath.decimalWeight( 25 ) );
						
			// Zero velocity and mass hold the dart in place while the chain shows the aim.
			setVelocity( FixedMath.ZERO );
			
			setMass( 0 );
			
			timer = 0;

			// chain must exist before syncTether runs, because syncTether sets both of its ends.
			chain = new SpriteEffect( scene );
			chain.setPoints( -65536, FixedMath.decimalWeight( 7 ), FixedMath.ZERO, FixedMath.ZERO );
			
			sceneGraph.addChild( chain );
			
			syncTether();
										
			// attached is set only after the chain has been positioned.
			attached = true;
		}
	}
	
	/**
	 * Aims the chain from the dart along anchor. position3 becomes position plus the anchor
	 * direction scaled by 1048576, sceneGraph.attachDart fills line from position toward that
	 * point, and the chain runs from position to line.first. chain must be non-null, so this is
	 * only valid from startTether or while attached.
	 */
	public final void syncTether()
	{
		position3.copyFrom( anchor );
		
		FixedMath.normalizeIfLongerInPlace( position3, DartGameScreen.NEAR_ZERO_LENGTH );
		FixedMath.scaleBy( position3, 1048576 );

		FixedMath.accumulate( position3, position );
		sceneGraph.attachDart( position, position3, this, line );
		
		chain.setStart( position );
		chain.setEnd( line.first );
	}

	/**
	 * Launch attached laser dart, exchanging its aim with the other
	 * player in online games.
	 */
	public final void release()
	{
		if ( attached )
		{
			// Does nothing unless tethered. When both bits of 5 are set in gameType, the owner
			// matching humanPlayer sends anchor as one 12-byte packet, and the other side waits
			// for that packet and reads it into anchor before launching, so both sides fire along
			// the same aim.
			DartGameScreen g = LawnDarts.instance.gameScreen;
			
			if ( ( g.gameType & 5 ) == 5 )
			{
				// The non-human side waits up to 10000 ms for a packet, then reads the human
				// side's three ints into anchor. A failed session ends the game instead.
				if ( owner3.playerIndex != g.humanPlayer )
				{
					// The loop spins without sleeping and checks, in order: session failure,
					// pending data, then the 10000 ms limit.
					long timeout = System.currentTimeMillis();
					
					while( true )
					{
						if( g.netSession.failed )
						{
							g.abortOnlineGame();
							
							return;
						}
						else if( g.netSession.getPendingSize() > 0 )
						{
							break;
						}
					
						if( System.currentTimeMillis() - timeout > 10000 )
						{
							g.abortOnlineGame();
							
							break;
						}
					}

					try
					{
						anchor.x = g.netSession.input.readInt();
						anchor.y = g.netSession.input.readInt();
						anchor.z = g.netSession.input.readInt();
					}
					catch( IOException e )
					{
						g.abortOnlineGame();
					}
					
					// Clears pendingSize and wakes the socket thread so it can read the next
					// packet; it runs even when a read threw.
					g.netSession.notifyReader();
				}
				else
				{
					// 12 matches the three 4-byte ints written below, and flushOutput sends
					// exactly that many bytes.
					g.netSession.beginWrite( 12 );
					
					try
					{
						g.netSession.output.writeInt( anchor.x );
						g.netSession.output.writeInt( anchor.y );
						g.netSession.output.writeInt( anchor.z );	
					}
					catch( IOException e )
					{
						g.abortOnlineGame();
					}
					
					g.netSession.flushOutput();
				}
			}
			
			// The launch velocity is built from anchor's direction, scaled by decimalWeight(3000).
			position3.copyFrom( anchor );
			
			FixedMath.normalizeIfLongerInPlace( position3, DartGameScreen.NEAR_ZERO_LENGTH );
			
			FixedMath.scaleBy( position3, FixedMath.decimalWeight( 3000 ) );
			
			setVelocity( position3 );
						
			chain.detach();
			chain = null;
			
			// With countdown at 0 and attached false the tether is over, and a later call does
			// nothing.
			countdown = 0;
			
			attached = false;
		}
	}

	/**
	 * Applies the landing effect of the dart.
	 * @param playerIndex player the score is computed for
	 * @return the score, swapped when playerIndex is not the dart's owner
	 */
	public final int updateState( int playerIndex )
	{
		// Applies the type's landing effect and computes the score from the owner's side. A
		// normal, magnet or laser dart scores 1 if scoreZone reports a positive value. A bomber or
		// nuclear dart scores 3 if it removed any dart of another player. Anything else scores 0,
		// including torch and crown darts. The result is then remapped for any other player.
		DartGameScreen g = LawnDarts.instance.gameScreen;
		
		int score = 0;

		int player = owner3.playerIndex;
		
		switch ( type )
		{
			case 0:
			{
				// Only primary darts show the puff and play the hit sound.
				if( primary )
				{
					SpriteEntity puff;

					puff = new SpriteEntity( scene );
					
					puff.placeSprite( 8192, 8192, true, "/sprites/puff" );
					puff.setPositionXYZ( position3.x, position3.y, position3.z + 8192  );
					puff.setMirrored( true );
					puff.frame = 80;
					puff.finished = true;
						
					scene.renderer.addChild( puff );
					
					LawnDarts.setFlag( "/sounds/dartHit", false );
				}
				
				if ( g.scoreZone( this ) > 0 )
					score = 1;
			
				state3 = 4;
				
				break;
			}

			case 2: // Magnet
			{
				if ( LawnDarts.instance.vibrateOn )
					LawnDarts.instance.mainCanvas.vibrate( 200 );

				SpriteEntity puff;
				
				puff = new SpriteEntity( scene );
					
				puff.placeSprite( MAGNET_FIELD_SIZE << 1, MAGNET_FIELD_SIZE >> 1, true, "/sprites/magfield" );
				
				puff.setMirrored( true );
				puff.frame = 80;
				puff.finished = true;
				
				addChild( puff );
		
				LawnDarts.setFlag( "/sounds/mag", false );
				
				// A landed magnet gets countdown 500 and state3 3 instead of 4. Its pull runs
				// later in the type 2 branch of onTick, which then sets state3 to 4.
				countdown = 500;
				
				if ( g.scoreZone( this ) > 0 )
					score = 1;
				
					state3 = 3;
					
				break;
			}

			// A laser scores like a normal dart but has no landing effect.
			case 3: // Laser
			{
				if ( g.scoreZone( this ) > 0 )
					score = 1;
				
				state3 = 4;
				
				break;
			}
	
			case 4: // Bomber
			{
				SpriteEntity blast;
				
				blast = new SpriteEntity( scene );
				// This sprite is given twice EXPLOSION_RADIUS, the blast's diameter, while the
				// nuclear sprite below gets NUKE_RADIUS unchanged.
				blast.placeSprite( ( EXPLOSION_RADIUS << 1 ), ( EXPLOSION_RADIUS << 1 ), true, "/sprites/explode" );
				
				blast.setPositionXYZ( position3.x, position3.y, position3.z + 8192 );
				blast.setMirrored( true );
				blast.frame = 80;
				blast.finished = true;

				scene.renderer.addChild( blast );
				
				LawnDarts.setFlag( "/sounds/boom", false );
				
				if ( LawnDarts.instance.vibrateOn )
					LawnDarts.instance.mainCanvas.vibrate( 200 );

				// Destroy darts within the blast.
				for( int i = 0; i < Dart.instances.size(); i++ )
				{
					// Each non-crown dart within EXPLOSION_RADIUS of position3 is detached, the
					// bomber too if it is in range. detach removes the dart from instances, so i--
					// keeps the loop on the element that shifted into slot i. score becomes 3 as
					// soon as any removed dart belongs to another player.
					Dart d = (Dart) Dart.instances.elementAt( i );
					
					int p = d.owner3.playerIndex;
					
					if( FixedMath.distance( d.position, position3 ) < EXPLOSION_RADIUS && d.type != 7 )
					{
						if ( p != player )
							score = 3;
							
						d.detach();
						i--;
					}
				}
			
					// The bomber is detached here whether or not the loop already reached it.
					detach();
				
				state3 = 4;
				
				break;
			}
	
			case 5: // Nucleart
			{
				SpriteEntity nuke;
				
				nuke = new SpriteEntity( scene );
				nuke.placeSprite( NUKE_RADIUS, NUKE_RADIUS, true, "/sprites/nukexplode" );
				
				nuke.setPositionXYZ( position3.x, position3.y, position3.z + 8192 );
				nuke.setMirrored( true );
				nuke.frame = 80;
				nuke.finished = true;
				
				scene.renderer.addChild( nuke );
				
				LawnDarts.setFlag( "/sounds/nuke", false );
				
				if ( LawnDarts.instance.vibrateOn )
					LawnDarts.instance.mainCanvas.vibrate( 200 );
											
				// Destroy all darts except crowns.
				for( int i = 0; i < Dart.instances.size(); i++ )
				{
					// There is no distance test: every non-crown dart in instances, this one
					// included, is removed, with the same i-- step as the bomber.
					Dart d = (Dart) Dart.instances.elementAt( i );
					
					int p = d.owner3.playerIndex;
					
					if( d.type != 7 )
					{
							if ( p != player )
								score = 3;
							
							d.detach();
							i--;
					}
				}
				
				state3 = 4;
				
				break;
			}
	
			// A torch only plays its sound here; removing nearby darts is done in burn.
			case 6: // Torcher
			{
				LawnDarts.setFlag( "/sounds/fire", false );
				
				state3 = 4;
				
				break;
			}

			case 7: // Crown
			{
				SpriteEntity puff;

				puff = new SpriteEntity( scene );
				
				puff.placeSprite( 8192, 8192, true, "/sprites/puff" );
				puff.setPositionXYZ( position3.x, position3.y, position3.z + 8192  );
				puff.setMirrored( true );
				puff.frame = 80;
				puff.finished = true;
					
				scene.renderer.addChild( puff );
				
				LawnDarts.setFlag( "/sounds/dartHit", false );
						
				// A landed crown moves the game's targetPoint to itself, and startTether aims
				// later laser darts at that point.
				g.targetPoint.copyFrom( position );
				
				state3 = 4;
				
				break;
			}
	
			default:
			{
				state3 = 4;
				
				break;
			}
		}
	
		// Swaps the score pairwise for any player other than the owner, 1 with 2 and 3 with 4. For
		// example, a bomber that destroyed an opponent's dart returns 3 to its owner and 4 to
		// anyone else. A score of 0 passes unchanged.
		if( playerIndex != player )
		{
			switch( score )
			{
				case 1:
				{
					score = 2;
					
					break;
				}
				
				case 2:
				{
					score = 1;
					
					break;
				}
				
				case 3:
				{
					score = 4;
					
					break;
				}
				
				case 4:
				{
					score = 3;
					
					break;
				}
			}
		}
			
		return score;
	}

	/**
	 * Sets nearby darts on fire and removes them. Does nothing while
	 * the dart is in flight.
	 */
	public final void burn()
	{
		// A flame goes up at this dart and at each other non-crown dart within FIRE_RANGE, and
		// each of those darts is then detached. i-- keeps the index on the element that moved into
		// slot i, and the burning dart itself is never removed.
		if ( state3 == 1 )
			return;

		SpriteEntity flame;

		flame = new SpriteEntity( scene );
		flame.placeSprite( FixedMath.decimalWeight( 100 ), FixedMath.decimalWeight( 200 ), true, "/sprites/fire" );
		flame.setMirrored( true );
		flame.finished = true;
		flame.frame = 100;
		flame.layer = 1;
		flame.layer2 = renderQueue;
		flame.setPositionXYZ( position.x, position.y, position.z + FIRE_HEIGHT );

		scene.renderer.addChild( flame );

		for( int i = 0; i < instances.size(); i++ )
		{
			Dart d = (Dart) instances.elementAt( i );

			if( d != this && FixedMath.distance( d.position, position ) < FIRE_RANGE && d.type != 7 )
			{
				SpriteEntity fire;

				fire = new SpriteEntity( scene );
				fire.placeSprite( FixedMath.decimalWeight( 100 ), FixedMath.decimalWeight( 200 ), true, "/sprites/fire" );
				fire.setMirrored( true );
				fire.finished = true;
				fire.frame = 100;
				fire.layer = 1;
				fire.layer2 = renderQueue;
				fire.setPositionXYZ( d.position.x, d.position.y, d.position.z + FIRE_HEIGHT );

				scene.renderer.addChild( fire );

				d.detach();
				i--;
			}
		}
	}
}
