/*
 * Base for scene nodes drawn through micro3d Graphics3D: each holds a FigureLayout, an Effect3D,
 * and either one texture or an array of them. A model adds itself to the scene's renderer when
 * built and removes itself on detach, and subclasses supply render.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;

public abstract class Model extends SceneNode
{
	public FigureLayout layout = new FigureLayout();
	public Effect3D effect = new Effect3D();
	public Texture texture;
	public Texture[] textures;
	
	public int layer2;
	
	public boolean visible;
	public boolean lit;
	public boolean worldSpace;
	
	public Model( Scene p )
	{
		super( p );
		
		// The constructor registers every model with the scene's renderer, and detach removes it again.
		flags |= 2;

		layer2 = 1;
		
		visible = true;
		
		scene.renderer.addPart( this );
	}
	
	public void detach()
	{
		if ( scene.renderer != null )
			scene.renderer.removePart( this );
		
		super.detach();
	}
	
	public final void setTexture( String s )
	{
		// Setting one texture clears the array, and setTextures clears the single texture, so only
		// one of the two is in use.
		texture = ( s != null ) ? scene.findTexture( s ) : null;
		textures = null;
	}

	public final void setTextures( String[] s )
	{
		texture = null;
		
		if ( s != null )
		{
			textures = new Texture[ s.length ];
			
			for ( int i = 0; i < s.length; i++ )
				textures[ i ] = scene.findTexture( s[ i ] );
		}
		else
		{
			textures = null;
		}
	}

	public final void setLit( boolean lit )
	{
		this.lit = lit;
		if ( this.lit )
		{
			// The light is read from the renderer at call time; with no light node, the effect
			// gets null.
			LightNode l =  scene.renderer.light;
			Light light = ( l != null ) ? l.light : null;
			effect.setLight( light );
		}
		else
		{
			effect.setLight( null );
		}
	}
	
	public abstract void render( Graphics3D device, int w, int h );
}
